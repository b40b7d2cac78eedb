package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.executor.NoSpaceForPrestagingError;
import com.qualatia.indelible.client.executor.PrestagingDirManager;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.mediasets.MediaInfo;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.LocalBackupSession;
import com.qualatia.indelible.server.LocalCDDVDBackupFormat;
import com.qualatia.indelible.server.LocalCDDVDBackupSession;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;
import com.qualatia.util.discburning.remote.RemoteDiscBurningImpl;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.linux.LinuxClientFileMetaData;
import com.qualatia.util.linux.LinuxClientFileMetaDataMsgPack;
import com.qualatia.util.linux.LinuxClientFileMetaDataParseHandler;
import com.qualatia.util.linux.LinuxClientFileMetaDataSerializeHandler;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class LinuxLocalCDDVDBackupFormat extends LocalCDDVDBackupFormat
{
    public LinuxLocalCDDVDBackupFormat(LocalBackupDest backupDest,
            LinuxLocalFSVolumeUtils volumeUtils, Logger incomingLogger) throws RemoteException, IOException
    {
        super(backupDest, volumeUtils, incomingLogger);
    }

    @Override
    public void setupNewInventory (LocalBackupSession session, iGeekLogger logger) throws IOException
    {
        Inventory newInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
        try
        {
            newInventory.open();
        } catch (CorruptedFileException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            // A corrupt temporary inventory is treated as unrecoverable.
            throw new InternalError("Could not open inventory");
        }
        if (destination.getOptions().isVersionedRemovableDest())
        {
            // The generation number is stored only for versioned removable destinations.
            newInventory.setProperty("versionedRemovableGenerationNum", new Integer(generationNum));
        }
        session.setNewInventory(new InventoryManager(newInventory, logger));
        // Registers the Linux metadata type with its serialize, parse and MsgPack handlers, so
        // "metadata" values can be stored in the inventory.
        session.getNewInventory().getInventory().addPropertyInfo(new PropertyInfo("metadata", LinuxClientFileMetaData.class, LinuxClientFileMetaDataSerializeHandler.class, LinuxClientFileMetaDataParseHandler.class, LinuxClientFileMetaDataMsgPack.class));
    }

    public RestoreFileDescriptor getRoot(Date rootDate,
            int incrementalLevel)
    {
        // This format cannot supply a restore root; this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean metadataDiffers (ClientFileMetaData metaDataA,
            ClientFileMetaData metaDataB)
    {
        // Missing metadata on either side always counts as a difference.
        if (metaDataA == null || metaDataB == null)
            return true;
        return !metaDataA.looseEquals(metaDataB);
    }

    @Override
    public void advanceToNextVolume(LocalBackupSession session, PauserControlleeIF pauser, boolean prepareNextBurnVolume) throws IOException, MediaSetExhaustedException, AbortedException
    {
        // Switch to using a new volume
        getLocalCDDVDDest().getMediaSet().advanceMedia();
        // The volume number is bumped before the new root directory is recorded, so the entry
        // belongs to the new disc.
        volumeNumber++;
        getDiscInventory(session).addDirectory(volumeNumber, getCurrentRootPath(session), BackupItemOperation.kNoOperation, null);
        // Either a fresh burn volume is set up, or the current one is closed. The prestaging dir
        // is released only after this step.
        if (prepareNextBurnVolume)
            setBurnVolume();
        else
        {
            if (burnVolume != null)
                burnVolume.close();
        }
        PrestagingDirManager.getPrestagingDirManager().finishedWithPrestagingDir(((LocalCDDVDBackupSession)session).getCurrentStagingDir());
    }

    public void postProcessDirectory(LocalBackupSession session, ClientFile directoryToPostProcess, PauserControlleeIF pauser) throws IOException, AbortedException
    {
        // Clones get no per-directory info files.
        if (destination.getOptions().isClone())
            return;
        pauser.checkPauseAndAbort();
        ClientFile sourceDir = directoryToPostProcess;
        FilePath backupPartialPath = session.getBackupPartialPath(directoryToPostProcess.getFilePath());
        // The staging copy of the directory sits under the current disc's root path.
        ClientFile destDir = ((LocalCDDVDBackupSession)session).getCurrentStagingDir().getChild(getCurrentRootPath(session).getChild(sourceDir.getBackupPartialPath()));
        writeDirectoryInfo(session, backupPartialPath, destDir);
    }

    @Override
    public void prepareForBackup(LocalBackupSession session, BackupSrc curSrc, int incrementalLevel,	iGeekLogger logger) throws IOException
    {
        // The disc inventory must exist before the superclass prepares the backup.
        setupDiscInventory(session, logger);
        super.prepareForBackup(session, curSrc, incrementalLevel, logger);
    }

    @Override
    protected FilePath getDestinationPath(LocalBackupSession session, ClientFile sourceFile, boolean compress, boolean encrypt)
    {
        FilePath destinationPath;
        // Encrypted output gets a fixed "as.enc" or "as.gz.enc" extension. Unencrypted compressed
        // output uses the destination's own compressed suffix. Every result lives under the
        // current disc's root path.
        if (encrypt)
        {
            if (compress)
                destinationPath = sourceFile.getBackupPartialPath().addExtension("as.gz.enc");
            else
                destinationPath = sourceFile.getBackupPartialPath().addExtension("as.enc");
        }
        else
        {
            if (compress)
                destinationPath = sourceFile.getBackupPartialPath().addSuffix(getLocalCDDVDDest().getCompressedFileExtension());
            else
                destinationPath = sourceFile.getBackupPartialPath();
        }
        destinationPath = getCurrentRootPath(session).getChild(destinationPath);
        return destinationPath;
    }

    public boolean deleteOldestVersion(PauseAbort pauser) throws AbortedException, IOException
    {
        // This format never deletes old versions.
        return false;
    }

    @Override
    public void setupPrestagingDir(LocalBackupSession session, PauserControlleeIF pauser) throws IOException, AbortedException
    {
        ((LocalCDDVDBackupSession) session).setCurrentStagingDir(null);
        // We keep trying to get a prestaging dir until either we succeed or we abort because there's no point in continuing without an alternate
        while (((LocalCDDVDBackupSession) session).getCurrentStagingDir() == null)
        {
            pauser.checkPauseAndAbort();
            try 
            {
                // The request is sized to the space the current disc can take.
                ClientFile prestagingDir = PrestagingDirManager.getPrestagingDirManager().getPrestagingDir(currentSpaceAvailable, pauser);
                ((LocalCDDVDBackupSession) session).setCurrentStagingDir(prestagingDir);
                ClientFile workingRoot = prestagingDir;
                // When a destination folder is named, the working root is that folder inside the
                // prestaging dir. The destination root stays the prestaging dir itself.
                if (prestagingDir != null && session.getDestinationFolderName() != null)
                {
                    workingRoot = prestagingDir.getChild(session.getDestinationFolderName());
                    if (!(workingRoot.exists()))
                        workingRoot.mkdir();
                }
                session.setDestinationRoot(prestagingDir);
                session.setWorkingRoot(workingRoot);
            }
            catch(NoSpaceForPrestagingError e)
            {
                long prestagingSpaceAvailable = e.getSpaceAvailable();
                // See if the user wants to continue using the limited prestaging space we could find, change media set, or abort
                int action = Executor.runningExecutor.getExecutorControlImpl().useLimitedPrestagingSpaceOK(currentSpaceAvailable, prestagingSpaceAvailable, e.getTotalSpaceAvailable(), getTrashCanOwner(session));
                // 0 accepts the smaller prestaging space and shrinks both space counters to match
                // before retrying. 1 rethrows. 3 asks for new media, which resets the space
                // figures, then retries. Any other value retries unchanged.
                switch(action)
                {
                case 0:
                    // Yes, continue using the limited space we have available
                    totalSpaceAvailable = currentSpaceAvailable = e.getSpaceAvailable();
                    break;
                case 1:
                    throw e;
                case 3:
                    // Prompt for new media
                    LocalCDDVDBackupDest localCDDVDBackupDest = getLocalCDDVDDest();
                    selectBurnDevice(session, false, localCDDVDBackupDest.getMediaSet(), localCDDVDBackupDest.isMultipleSessions(), 1);
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void selectBurnDevice(LocalBackupSession session, boolean useMediaInDrive,
            MediaSet currentMediaSet, boolean leaveAppendable, int copyNum)
            throws IOException, AbortedException {
        // Cleared first so a choice from a previous call is never reused. Still being null after
        // the search means the user must be asked.
        burnDeviceProperties = null;
        if (useMediaInDrive)
        {
            BurnDevice [] burnDevices = discBurning.getBurningDevices();
            BurnDevice selectedDevice = null;
            // Create a hash map of dev names in the media set for comparison
            Iterator<MediaInfo> mediaIterator = currentMediaSet.getUsedMediaIterator();
            // Only membership by media name matters here; a duplicate name simply replaces the
            // earlier entry.
            HashMap <String, MediaInfo> mediaHash = new HashMap<String, MediaInfo>();
            while(mediaIterator.hasNext())
            {
                MediaInfo addMediaInfo = mediaIterator.next();
                mediaHash.put(addMediaInfo.getMediaName(), addMediaInfo);
            }
            // Each later match overwrites an earlier pick, so the last blank or eligible
            // appendable drive wins. An appendable disc from the same media set ends the search at
            // once.
            for (int curBurnDeviceNum = 0; curBurnDeviceNum < burnDevices.length; curBurnDeviceNum++)
            {
                BurnDevice curBurnDevice = burnDevices[curBurnDeviceNum];
                if (curBurnDevice.getMediaState() == MediaState.kPresentState)
                {
                    // OK, we can use this
                    if (curBurnDevice.getMediaStatus().isBlank())
                    {	// It's blank, use this one unless we find a better one
                        selectedDevice = curBurnDevice;
                    }
                    else if (curBurnDevice.getMediaStatus().isAppendable())
                    {
                        // Is this media part of the same media set as our current media?
                        Volume[] deviceVolumes = getVolumesForMountedMedia(curBurnDevice);
                        boolean alreadyUsed = false;
                        boolean sameMediaSet = false;
                        for (int curDeviceVolumeNum = 0; curDeviceVolumeNum < deviceVolumes.length; curDeviceVolumeNum++)
                        {
                            String curVolumeName = deviceVolumes[curDeviceVolumeNum].getVolumeName();
                            // curMediaInfo is the medium currently being written. A mounted volume
                            // with its name means this disc is already in use, so it is never
                            // picked.
                            if (curVolumeName.equals(curMediaInfo.getMediaName()))
                            {
                                alreadyUsed = true;
                                break;
                            }
                            if (mediaHash.get(curVolumeName) != null)
                                sameMediaSet = true;
                        }
                        if (!alreadyUsed)
                        {
                            selectedDevice = curBurnDevice;
                            if (sameMediaSet)
                                break;
                        }
                    }
                }
            }
            if (selectedDevice != null)
            {   
                // We found one
                burnDeviceProperties = new BurnSetupProperties();
                burnDeviceProperties.setBurnDeviceID(selectedDevice.getID());
                burnDeviceProperties.setEjectAfterBurn(false);
                double [] avaliableSpeeds = selectedDevice.getAvailableSpeeds();
                // The last entry of the device's speed list is used as the maximum.
                burnDeviceProperties.setBurnSpeedMax(avaliableSpeeds[avaliableSpeeds.length - 1]);
                burnDeviceProperties.setVerifyBurn(true);
            }
        }
        IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
        if (burnDeviceProperties == null)
        {
            RemoteDiscBurning remoteDiscBurning = new RemoteDiscBurningImpl(discBurning);

            // Reached when no drive qualified or useMediaInDrive was false. A null answer means
            // the user cancelled, which aborts the operation.
            burnDeviceProperties = Executor.runningExecutor.getExecutorControlImpl().selectBurnDevice(remoteDiscBurning, session.getExecutingOperationSet().getName(), curMediaInfo.getMediaName(), copyNum, getTrashCanOwner(session));
            if (burnDeviceProperties == null)
            {
                logger.error(new ErrorLogMessage ("User cancelled selection of CD/DVD burn device"));
                throw new AbortedException("User cancelled selection of CD/DVD burn device");
            }
        }
        // Appendability always follows the destination's multiple-sessions setting.
        burnDeviceProperties.setLeaveDiscAppendable(getLocalCDDVDDest().isMultipleSessions());
        burnDevice = discBurning.getBurnDeviceForID(burnDeviceProperties.getBurnDeviceID());
        // Space is read from the chosen device and then adjusted below. Every path through this
        // method resets both space counters.
        currentSpaceAvailable = burnDevice.getAvailableSpace();
        // Test burns are turned on only when the preference is exactly "Y"; it defaults to "N".
        if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.doTestBurns", "N").equals("Y"))
        {
            burnDeviceProperties.setTestBurn(true);
        }

        // Optionally limit the size of a single session / disc
        logger.info(new InfoLogMessage("New CD/DVD space available = {0}", new Serializable[]{new Long(currentSpaceAvailable)}));
        // MaxSessionSize only lowers the space figure; a value at or above the drive's free space
        // is ignored. A value that does not parse as a long is logged, and the drive's figure is
        // kept.
        String maxSessionSizeStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.MaxSessionSize");
        if (maxSessionSizeStr != null)
        {
            try
            {
                long maxSessionSize = Long.parseLong(maxSessionSizeStr);
                if (maxSessionSize < currentSpaceAvailable)
                {
                    currentSpaceAvailable = maxSessionSize;
                    logger.error(new ErrorLogMessage("Limiting session size to {0} bytes", maxSessionSize));
                }
            }
            catch(NumberFormatException e)
            {
                logger.error(new ErrorLogMessage("Max Session Size property {0} did not parse properly - using spaceAvailable ({1}) instead", maxSessionSizeStr, currentSpaceAvailable));
            }
        }
        // Both space counters get the capped figure minus 10% for overhead. For example,
        // 4,700,000,000 bytes free on the disc leaves 4,230,000,000 usable. The cap below is
        // applied before this reduction.
        totalSpaceAvailable = currentSpaceAvailable = (long) (currentSpaceAvailable - (currentSpaceAvailable * .10));	// Subtract 10% from the space available to leave some room for overhead
    }

    protected boolean shouldUseDevice(BurnDevice curBurnDevice)
    {
        if (curBurnDevice.getMediaState() == MediaState.kPresentState)
        {
            if (curBurnDevice.getMediaStatus().isAppendable())
            {
                Volume [] volumes = getVolumesForMountedMedia(curBurnDevice);
            }
        }
        return false;
    }

    /**
     * Discs from the folder burner are closed after each burn, so no media in it is mounted for
     * appending.
     */
    protected Volume [] getVolumesForMountedMedia(BurnDevice curBurnDevice)
    {
        return new Volume[0];
    }

    @Override
    public void closeWriter() throws IOException
    {
        // A null writer is skipped, so calling this again has no effect.
        if (discBurning != null)
            discBurning.close();
    }

    @Override
    protected DiscBurning getDiscBurning(Logger logger) throws IOException
    {
        // A new writer is created on every call.
        return LinuxLocalCDDVDBackupServer.newDiscBurning();
    }

    @Override
    public void writeDirectoryInfo (LocalBackupSession session, FilePath backupPartialPath, ClientFile destDir) throws IOException 
    {

        // Write the file list information
        String [] fileNames = destDir.list(new FilenameFilter()
        {

            // The info directory is excluded because writing the file list creates it inside this
            // same directory.
            @Override
            public boolean accept(File dir, String name)
            {
                // Filter out the info directory - the first file we add will make this directory!
                if (name.equals(LinuxLocalCDDVDBackupFormat.this.destination.getInfoDirName()))
                    return false;
                else
                    return true;
            }

        });
        // When the directory cannot be listed, the error is logged and no info is written.
        if (fileNames == null)
        {
            session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Could not list files for directory {0} when writing directory info", destDir.getAbsolutePath()));
            return;
        }
        Document filesListDoc = volumeUtils.createXMLInfo(destDir, fileNames, true);
        ClientFile infoDir = destDir.getChild(destination.getInfoDirName());
        infoDir.mkdir();

        FilePath infoDirPath = getCurrentRootPath(session).getChild(backupPartialPath).getChild(destination.getInfoDirName());
        // The info directory is registered on the burn volume before the file list is written and
        // added to it.
        burnVolume.createDirectory(infoDirPath, infoDir.getMetaData());
        ClientFile fileListFile = infoDir.getChild(destination.getFileListFileName());
        XMLUtils.serializeToFile(filesListDoc, fileListFile);

        burnVolume.createFile(infoDirPath, fileListFile);
    }

    protected boolean shouldPrestageFile(ClientFile sourceFile, ClientFileMetaData sourceMD)
    {
        // Only the alwaysPrestage flag decides; the file and its metadata are not consulted.
        if (alwaysPrestage)
            return true;
        return false;
    }

}
