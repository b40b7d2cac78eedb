/*
 * Backs up files to recordable CD and DVD discs. Files and directories are copied into a local
 * prestaging directory, added to an in-memory burn volume, and recorded in a per-session disc
 * inventory keyed by volume number. When the next file does not fit in the space left, the current
 * volume is burned with a disc-info file and the media set moves to its next disc, or the file is
 * split into segments that span discs. prepareToWriteFiles must choose a burn device and open a
 * burn volume before any file is written. finalize writes the info files and inventories, burns
 * the last volume and merges the inventories.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.BackupFailedError;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.executor.NoSpaceForPrestagingError;
import com.qualatia.indelible.client.executor.PrestagingDirManager;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.logging.UserAbortReason;
import com.qualatia.indelible.client.mediasets.MediaInfo;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.InventorySerializeHandler;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.BurnVolume;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaType;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;
import com.qualatia.util.discburning.remote.RemoteDiscBurningImpl;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.DestinationFullException;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocParser;
import com.qualatia.util.xmlserial.XMLDocSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class LocalCDDVDBackupFormat extends IncrementalLocalFSBackupFormat
{
    /**
     * Per-session property key under which getDiscInventory and setDiscInventory keep the disc
     * inventory's InventoryManager, so it lasts across every call made in one session.
     */
    private static final String kDiscInventoryPropertyName = "discInventory";
    /**
     * Per-session property key for the FilePath that all on-disc paths are built under;
     * prepareForBackup sets it.
     */
    private static final String kCurrentRootPathPropertyName = "currentRootPath";

    /**
     * Stored in each new inventory as versionedRemovableGenerationNum when the destination is a
     * versioned removable one; it starts at 0 and nothing in this class changes it.
     */
    protected  int generationNum = 0;
    
    /**
     * Built by selectBurnDevice, either from the media found in a drive or from the user's choice.
     * burnAndAdvanceToNextVolume clones it to close a disc, and finalize uses it unchanged for the
     * last burn.
     */
    protected BurnSetupProperties burnDeviceProperties;
    /**
     * Disc image being assembled: directories and files are registered on it as the backup runs,
     * and it is burned as a whole. setBurnVolume replaces it for each new disc.
     */
    protected BurnVolume burnVolume;
    protected DiscBurning discBurning;
    protected BurnDevice burnDevice;
    /**
     * currentSpaceAvailable is the byte budget for the current volume after the optional session
     * limit and a 10% reserve. totalSpaceAvailable holds the same value and decides whether a file
     * could fit on any single volume. setupPrestagingDir may lower both.
     */
    protected long currentSpaceAvailable, totalSpaceAvailable;

    /**
     * Index of the disc being filled; it starts at 0 and advanceToNextVolume increments it. Every
     * disc-inventory entry and root-info record is keyed by it.
     */
    protected int volumeNumber;
    
    /**
     * When true, each file is copied into the prestaging directory before burning instead of being
     * burned straight from its source path.
     */
    protected boolean alwaysPrestage;
    
    /**
     * Media of the media set that the current burn volume is for. Its name names the recordable
     * volume and lets selectBurnDevice skip a disc already holding this volume. setBurnVolume
     * refreshes it.
     */
    protected VolumeInfo curMediaInfo;
    /**
     * The media set opened for this backup, kept so that its date and volumes stay the ones the
     * storage hands out until the backup saves them.
     */
    protected MediaSet mediaSet;
    /**
     * Volumes already burned in this backup. Each DiscInfo receives the list as it stands before
     * the current volume is appended, so every disc records the discs burned before it.
     */
    protected ArrayList<VolumeInfo> otherMediaInfo = new ArrayList<VolumeInfo>();
    
    /**
     * Root element name used both to write and to read the disc-info XML document.
     */
    public static final String kDiscInfoRootNodeName = "discInfo";
    
    /**
     * Property name under which a split file's SegmentInfo array is stored on its disc-inventory
     * entry; setupDiscInventory registers the handlers for it.
     */
    public static final String kSplitFileInfo = "splitFileInfo";
    
	/**
	 * Opens the destination's media set and takes its current media as the first volume to burn.
	 * The alwaysPrestage preference wins when its value starts with Y in any case: for example
	 * "yes" gives true. Any other value, or no value, falls back to the destination's prestage,
	 * compression or password-protection setting.
	 */
	public LocalCDDVDBackupFormat(LocalBackupDest backupDest,
			LocalFSVolumeUtils volumeUtils, Logger logger) throws IOException
	{
		super(backupDest, volumeUtils);
		this.rootPath = getLocalCDDVDDest().getRootPath();
		// Calls the subclass's getDiscBurning from this constructor, so the override runs before
		// the subclass's own field initializers.
		discBurning = getDiscBurning(logger);
		mediaSet = getLocalCDDVDDest().getMediaSet();
		mediaSet.open();
		curMediaInfo = (VolumeInfo) mediaSet.getCurrentMedia();
		BackupDestOption options = getLocalCDDVDDest().getOptions();
		String alwaysPrestageString = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.alwaysPrestage");
		// The value is uppercased before the check, so "y", "Y", "yes" and "Yes" all force
		// prestaging.
		if (alwaysPrestageString != null && alwaysPrestageString.toUpperCase().startsWith("Y"))
			alwaysPrestage = true;
		else
			alwaysPrestage = getLocalCDDVDDest().isPrestage() || options.isCompressed() || options.isPasswordProtected();
	}

	/**
	 * Builds a CD/DVD session on the shared server and destination; trashCanOwner is not used
	 * here.
	 */
	@Override
	public LocalBackupSession createSession(
			LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
	{
		return new LocalCDDVDBackupSession((InternalBackupServer) server, destination, loggerGroup);
	}

	
    /**
     * Opens a fresh temporary inventory for this session's backup. A CorruptedFileException on
     * open is logged and turned into an InternalError, so callers only see IOException or an
     * error.
     */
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
            throw new InternalError("Could not open inventory");
        }
        if (destination.getOptions().isVersionedRemovableDest())
        {
            // Tags the inventory with the generation number only for versioned removable
            // destinations; other inventories carry no such property.
            newInventory.setProperty("versionedRemovableGenerationNum", new Integer(generationNum));
        }
        session.setNewInventory(new InventoryManager(newInventory, logger));
        // Registers the platform's metadata type with its serialize, parse and MsgPack handlers, so
        // "metadata" values can be stored in the inventory.
        volumeUtils.addOSSpecificPropertyInfoToInventory(session.getNewInventory());
    }

    @Override
    public void prepareForBackup(LocalBackupSession session,
                                 BackupSrc curSrc,
                                 int incrementalLevel,
                                 iGeekLogger logger) throws IOException
    {
        // The disc inventory must exist before the new inventory is set up. It is set up once per
        // session, so it holds every source and every disc's root.
        if (getDiscInventory(session) == null)
            setupDiscInventory(session, logger);
        setupNewInventory(session, logger);
    
        // A level above 0 is incremental and compares against the previous inventory at that
        // level. Level 0 clears any earlier comparison inventory, so every file counts as new.
        if (incrementalLevel > 0)
            session.setLastIncrementalInventory(getLastInventoryManager(session, curSrc, incrementalLevel, destination));
        else
            session.setLastIncrementalInventory(null);
        // Every path written to the disc and to the disc inventory is the destination root plus,
        // when set, the session's destination folder name. The value is kept in the session so
        // later calls can rebuild paths from it.
        FilePath cdDVDRootPath = getLocalCDDVDDest().getRootPath();
        if (session.getDestinationFolderName() != null)
            cdDVDRootPath = cdDVDRootPath.getChild(session.getDestinationFolderName());
        setCurrentRootPath(session, cdDVDRootPath);

    }

	/**
	 * Nothing to set up here: the burn device and prestaging directory are prepared lazily by
	 * prepareToWriteFiles and the backupDirectory methods.
	 */
	@Override
	public void initBackupSession(LocalBackupSession sessionToInit)
			throws IOException
	{
	}

	/**
	 * Subclasses supply the platform's burning implementation; it is called once, from the
	 * constructor.
	 */
	protected abstract DiscBurning getDiscBurning(Logger logger) throws IOException;

    /**
     * Chooses where the next disc is written and sizes the budget for it. With useMediaInDrive,
     * devices with media present are scanned in order. A blank disc is taken, but a later usable
     * device replaces it. An appendable disc is taken only if none of its volumes is named like
     * curMediaInfo, and the scan stops once such a disc carries a volume from the media set's used
     * media. For example, with A blank and B appendable holding a used set volume, B is chosen. If
     * nothing is found, the user is asked.
     */
    public void selectBurnDevice(LocalBackupSession session, boolean useMediaInDrive,
            MediaSet currentMediaSet, boolean leaveAppendable, int copyNum)
            throws IOException, AbortedException {
        burnDeviceProperties = null;
        if (useMediaInDrive)
        {
            BurnDevice [] burnDevices = discBurning.getBurningDevices();
            BurnDevice selectedDevice = null;
            // Create a hash map of dev names in the media set for comparison
            Iterator<MediaInfo> mediaIterator = currentMediaSet.getUsedMediaIterator();
            HashMap <String, MediaInfo> mediaHash = new HashMap<String, MediaInfo>();
            while(mediaIterator.hasNext())
            {
                MediaInfo addMediaInfo = mediaIterator.next();
                mediaHash.put(addMediaInfo.getMediaName(), addMediaInfo);
            }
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
                            // This disc already carries the volume being built, so it is not
                            // selected at all, even if it also holds other volumes of the set.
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
                // Takes the last entry of the device's speed list as the maximum burn speed. Burns
                // are verified, and the disc is not ejected unless a closing burn changes this.
                double [] avaliableSpeeds = selectedDevice.getAvailableSpeeds();
                burnDeviceProperties.setBurnSpeedMax(avaliableSpeeds[avaliableSpeeds.length - 1]);
                burnDeviceProperties.setVerifyBurn(true);
            }
        }
        IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
        // Reached when no drive media qualified or useMediaInDrive is false. The executor asks the
        // user for a device for this copy number, and a null answer means cancel and becomes
        // AbortedException.
        if (burnDeviceProperties == null)
        {
            RemoteDiscBurning remoteDiscBurning = new RemoteDiscBurningImpl(discBurning);

            burnDeviceProperties = Executor.runningExecutor.getExecutorControlImpl().selectBurnDevice(remoteDiscBurning, session.getExecutingOperationSet().getName(), curMediaInfo.getMediaName(), copyNum, getTrashCanOwner(session));
            if (burnDeviceProperties == null)
            {
                logger.error(new ErrorLogMessage ("User cancelled selection of CD/DVD burn device"));
                throw new AbortedException("User cancelled selection of CD/DVD burn device");
            }
        }
        // Whether the disc stays appendable follows the multi-session setting.
        // burnAndAdvanceToNextVolume overrides this on a clone when it closes a full disc.
        burnDeviceProperties.setLeaveDiscAppendable(getLocalCDDVDDest().isMultipleSessions());
        burnDevice = discBurning.getBurnDeviceForID(burnDeviceProperties.getBurnDeviceID());
        currentSpaceAvailable = burnDevice.getAvailableSpace();
        // Test burns are turned on only by the exact value "Y"; the check is case-sensitive,
        // unlike the alwaysPrestage check.
        if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.doTestBurns", "N").equals("Y"))
        {
            burnDeviceProperties.setTestBurn(true);
        }

        // Optionally limit the size of a single session / disc
        logger.info(new InfoLogMessage("New CD/DVD space available = {0}", new Serializable[]{new Long(currentSpaceAvailable)}));
        // MaxSessionSize can only lower the budget. For example, a value of 500000000 against a
        // reported 700000000 bytes lowers it to 500000000. A value that is not a number is logged
        // and ignored.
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
        // For example, 700000000 bytes becomes 630000000. Both fields receive the reduced value,
        // so the current-volume budget and the whole-volume limit start equal for each new disc.
        totalSpaceAvailable = currentSpaceAvailable = (long) (currentSpaceAvailable - (currentSpaceAvailable * .10));	// Subtract 10% from the space available to leave some room for overhead
    }

    /**
     * Returns false for every device, whatever its media state.
     */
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
     * Subclasses report the volumes on the disc in a drive; selectBurnDevice compares their names
     * against the media set.
     */
    protected abstract Volume [] getVolumesForMountedMedia(BurnDevice curBurnDevice);

	/**
	 * The prestaging directory is set up the first time it is needed, before the superclass backs
	 * up the directory. Parent directories are created first, so the directory's own
	 * createDirectory finds its parents in the burn volume. The directory is recorded in the disc
	 * inventory under the current volume number.
	 */
	@Override
	public void
	backupDirectory(LocalBackupSession session, 
			ClientFile sourceDirCF, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress,
			FileBackupStatus status) throws IOException, AbortedException
	{
		if (((LocalCDDVDBackupSession) session).getCurrentStagingDir() == null)
			setupPrestagingDir(session, pauser);
		super.backupDirectory(session, sourceDirCF, pauser, progress, status);
		createParentDirectoryIfNeeded(session, sourceDirCF);		// This should add most of the directories to the disc if they're not already there
		// The directory is created on the burn volume even when parent creation already made it,
		// so it always carries the source directory's metadata.
		FilePath backupPartialPath = sourceDirCF.getBackupPartialPath();		// Now get ready to create the actual directory if necessary (it may already have been created due to out of order directory creation)
		FilePath dirPath = this.getCurrentRootPath(session).getChild(backupPartialPath);
		ClientFileMetaData sourceMD = sourceDirCF.getMetaData();
		burnVolume.createDirectory(dirPath, sourceMD);
		getDiscInventory(session).addDirectory(volumeNumber, dirPath, BackupItemOperation.kCopyOperation, null);
	}
	
    /**
     * Path-based variant of directory backup. Unlike the ClientFile form, it does not create
     * missing parent directories first; it adds only this directory to the burn volume and the
     * disc inventory.
     */
    @Override
    public void backupDirectory(LocalBackupSession session,
                    FilePath sourcePath, String [] sourceList, ClientFileMetaData sourceMD, boolean isMountPoint,
                    PauserControlleeIF pauser,
                    BackupServerProgressIndicatorIF progress,
                    FileBackupStatus status) throws IOException, AbortedException
    {
        if (((LocalCDDVDBackupSession) session).getCurrentStagingDir() == null)
            setupPrestagingDir(session, pauser);
        super.backupDirectory(session, sourcePath, sourceList, sourceMD, isMountPoint, pauser, progress, status);
        FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
        FilePath dirPath = this.getCurrentRootPath(session).getChild(backupPartialPath);
        burnVolume.createDirectory(dirPath, sourceMD);
        getDiscInventory(session).addDirectory(volumeNumber, dirPath, BackupItemOperation.kCopyOperation, null);
    }
	
	/**
	 * Writes one file to the disc being built. If the file does not fit in the budget, it either
	 * splits across discs or burns the current disc and starts the next one. A file too large for
	 * any volume is rejected when splitting is off. Whole files are added to the burn volume at
	 * their partial path under the current root; split files are recorded with their segment list.
	 */
	@Override
	public void backupFile(LocalBackupSession session, FilePath sourcePath,
			FilePackage sourceFilePackage, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress,
			FileBackupStatus status) throws IOException, AbortedException, RemoteException
	{
		boolean	splitFile = false;
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		ClientFileMetaData sourceMD = sourceFilePackage.getMetaData();
		User backupSetUser = destination.getBackupSetUser();
		boolean compress = volumeUtils.shouldCompressDestination(sourcePath, sourceMD, destination, logger);
        // Encryption is passed as false, so disc paths never carry the encrypted extensions.
        FilePath destinationPath = getDestinationPath(session, sourcePath, compress, false);	// NOTE - CD/DVD does not support encryption...
        FilePath backupPartialPath = getCurrentRootPath(session).getChild(session.getBackupPartialPath(sourcePath));
		
		// The check uses >=, so an exact fit counts as not fitting. For example, 600000000 used
		// plus a 50000000-byte file against a 630000000 budget gives 650000000 >= 630000000, which
		// takes the overflow path.
		if (burnVolume.getSpaceUsed() + sourceMD.getFileLength() >= currentSpaceAvailable)
		{
			// OK, this file does not fit in the space left on the current volume.
			MediaType loadedMedia = burnDevice.getMediaType();
			// With MaxSessionSize set, minSizeToSplit stays 0, so any file may be split. Media
			// types not listed also leave it at 0.
			long minSizeToSplit = 0;
			boolean sessionSizeRestricted = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.MaxSessionSize") != null;	// Set when the user limits the size of each session
			if (!sessionSizeRestricted)
			{
				if (loadedMedia.equals(MediaType.kMediaTypeCDR) || loadedMedia.equals(MediaType.kMediaTypeCDRW))
					minSizeToSplit = 62914560L;	// Minimum file size to split on CD
				if (loadedMedia.equals(MediaType.kMediaTypeDVDPlusR) || loadedMedia.equals(MediaType.kMediaTypeDVDPlusRW))
					minSizeToSplit = 419430400L;	// Minimum file size to split on DVD
				if (loadedMedia.equals(MediaType.kMediaTypeDVDPlusRDoubleLayer))
					minSizeToSplit = 838860800L;	// Minimum file size to split on dual layer DVD
			}
			if (((LocalCDDVDBackupDest)destination).isSplitLargeFiles())	// Splitting the file over multiple discs is allowed
			{
				// && binds tighter than ||. Splitting happens if a size-limited session has any
				// free space, or if more than 10485760 bytes are free and the file exceeds the
				// media's minimum. For example, with 30000000 free on a CD, a 100000000-byte file
				// splits and a 20000000-byte file moves to the next disc.
				if (sessionSizeRestricted && burnVolume.getSpaceUsed() < currentSpaceAvailable || 
						(currentSpaceAvailable - burnVolume.getSpaceUsed() > 10485760L && sourceMD.getFileLength() > minSizeToSplit))	// Do we have enough space to write anything?  Is it larger than the minimum splittable size?
					splitFile = true;		// Split the file across discs
			}
			else	// No splitting allowed
			{
				// The file is tested against a whole volume, not the space left: it is refused
				// only when even an empty disc could not hold it.
				if (sourceMD.getFileLength() > totalSpaceAvailable)	// File is too big for a volume
				{
					logger.error(new ErrorLogMessage("{0} is larger than space available on disc and splitting is disabled, skipping", sourcePath));
					throw new IOException("File too large for disc and spliiting disabled");
				}
			}
			if (!splitFile)
			{
				// Not splitting this file, so close out the current volume and write the file to the next one
				burnAndAdvanceToNextVolume(session, pauser, sourcePath);
				// Checked again after advancing, because the whole file must now fit on a fresh
				// volume unless it may be split, and setupPrestagingDir may have lowered totalSpaceAvailable.
				if (sourceMD.getFileLength() > totalSpaceAvailable && ((LocalCDDVDBackupDest)destination).isSplitLargeFiles())
					splitFile = true;		// Split the file across discs, starting on the fresh one
				else if (sourceMD.getFileLength() > totalSpaceAvailable)	// File is too big for a volume
				{
					logger.error(new ErrorLogMessage("{0} is larger than space available on disc and splitting is disabled, skipping", sourcePath));
					throw new IOException("File too large for disc and spliiting disabled");
				}
			}
		}
		// The copier writes the file through the split descriptor, which places segments across
		// volumes. The segment list is converted to SegmentInfo objects and attached to one
		// inventory entry, keyed to the volume that holds the first segment.
		if (splitFile)
		{
			// This file will have to span multiple discs
			LocalCDDVDSplitFileDescriptor sfDesc = new LocalCDDVDSplitFileDescriptor(sourcePath, sourceMD, compress, false, (LocalCDDVDBackupServer) getServer(), session, pauser);
			fileCopier.copyFile(sourceFilePackage, false, sfDesc, compress, true, pauser, progress);
			SplitFileSegmentInfo [] segmentInfo = (SplitFileSegmentInfo[])sfDesc.getSegmentInfo();
			// A split copy that reports no segments is treated as a failure rather than recording
			// a file with no data.
			if (segmentInfo == null || segmentInfo.length == 0)
				throw new IOException("Segment info for "+sourcePath+" was 0 length or null");
			SegmentInfo [] simpleSegmentInfo = new SegmentInfo[segmentInfo.length];
			for(int curSegmentNum = 0; curSegmentNum < segmentInfo.length; curSegmentNum++)
				simpleSegmentInfo[curSegmentNum] = new SegmentInfo((MultiVolumeSplitFileSegmentInfo)segmentInfo[curSegmentNum]);
			
			int firstVolumeNum = ((MultiVolumeSplitFileSegmentInfo)segmentInfo[0]).getVolumeNum();
			getDiscInventory(session).addFile(firstVolumeNum, backupPartialPath, BackupItemOperation.kCopyOperation, null).setProperty(kSplitFileInfo, simpleSegmentInfo);
			
		}
		else
		{
			ClientFile destFile;
			// A prestaged file is copied under the session's working root. Otherwise the source
			// file itself is handed to the burn volume, and progress is advanced by its full
			// length because no copy happens.
			if (shouldPrestageFile(sourcePath, sourceMD))
			{
				destFile = ((LocalCDDVDBackupSession) session).getWorkingRoot().getChild(destinationPath);
				fileCopier.copyFile(backupSetUser, sourceFilePackage, false, destFile, compress, true, pauser, progress);
			}
			else
			{
				destFile = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
				progress.updateProgress(destFile.totalLength());
			}
			volumeUtils.logCopy(logger, sourcePath, destFile, sourceMD);
			// The file is added to the disc and the inventory only if the destination file exists.
			// A copy that produced nothing is neither burned nor listed, but handleIncremental
			// still runs for it.
			if (destFile.exists())
			{
				
				FilePath parentPath = backupPartialPath.getParent();
				burnVolume.createFile(parentPath, destFile);
				getDiscInventory(session).addFile(volumeNumber, backupPartialPath, BackupItemOperation.kCopyOperation, null);
			}
		}
		handleIncremental((LocalIncrementalBackupSession) session, sourceMD, backupPartialPath);
	}


	/**
	 * Ignores the path and metadata and returns alwaysPrestage; it is protected so subclasses can
	 * decide per file.
	 */
	protected boolean shouldPrestageFile(FilePath sourcePath,
			ClientFileMetaData sourceMD)
	{
		if (alwaysPrestage)
			return true;
		else
			return false;
	}


    /**
     * Moves to the next media of the set and numbers the new volume. A root entry with
     * kNoOperation is recorded, so every volume has its root in the disc inventory. With
     * prepareNextBurnVolume, a new burn volume is created for the new media; otherwise the old one
     * is only closed. The current staging directory is always returned to the manager, and callers
     * that continue writing must set up a new one.
     */
    public void advanceToNextVolume(LocalBackupSession session, PauserControlleeIF pauser, boolean prepareNextBurnVolume) throws IOException, MediaSetExhaustedException, AbortedException
    {
        // Switch to using a new volume
        getLocalCDDVDDest().getMediaSet().advanceMedia();
        volumeNumber++;
        getDiscInventory(session).addDirectory(volumeNumber, getCurrentRootPath(session), BackupItemOperation.kNoOperation, null);
        if (prepareNextBurnVolume)
            setBurnVolume();
        else
        {
            if (burnVolume != null)
                burnVolume.close();
        }
        PrestagingDirManager.getPrestagingDirManager().finishedWithPrestagingDir(((LocalCDDVDBackupSession)session).getCurrentStagingDir());
    }

    /**
     * Writes the file-list info for a directory after its children are staged. Clone destinations
     * get no info files. The staged copy is found under the staging directory at the current root
     * plus the directory's partial path.
     */
    public void postProcessDirectory(LocalBackupSession session, ClientFile directoryToPostProcess, PauserControlleeIF pauser) throws IOException, AbortedException
    {
        if (destination.getOptions().isClone())
            return;
        pauser.checkPauseAndAbort();
        ClientFile sourceDir = directoryToPostProcess;
        FilePath backupPartialPath = session.getBackupPartialPath(directoryToPostProcess.getFilePath());
        ClientFile destDir = ((LocalCDDVDBackupSession)session).getCurrentStagingDir().getChild(getCurrentRootPath(session).getChild(sourceDir.getBackupPartialPath()));
        writeDirectoryInfo(session, backupPartialPath, destDir);
    }

	/**
	 * Writes the disc-info XML into the staging directory's info folder. Both the folder and the
	 * file are then registered on the burn volume at "/" plus the info directory name. A
	 * SAXException is only logged, and the file written so far is still added to the disc.
	 */
	public void writeDiscInfo(LocalBackupSession session, DiscInfo discInfo, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		FilePath infoDirPath = FilePath.getFilePath("/").getChild(getLocalCDDVDDest().getInfoDirName());
		ClientFile infoDirCF = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getLocalCDDVDDest().getInfoDirName());
		infoDirCF.mkdir();
		ClientFile discInfoFile = infoDirCF.getChild(getLocalCDDVDDest().getDiscInfoFileName());
		FileOutputStream outStream = new FileOutputStream(discInfoFile);
		XMLDocSerializer<DiscInfo> serializer = new XMLDocSerializer<DiscInfo>(kDiscInfoRootNodeName, new DiscInfoSerializeHandler());
		try
		{
			serializer.serialize(outStream, discInfo, pauser);
		} catch (SAXException e)
		{
			session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Got SAXException writing discInfo file"), e);
		}
		outStream.close();
		burnVolume.createDirectory(infoDirPath, infoDirCF.getMetaData());
		burnVolume.createFile(infoDirPath, discInfoFile);
	}

    /**
     * Lists what was staged for one directory and turns it into an XML file list. The list is
     * written into that directory's info subfolder and added to the burn volume under the current
     * root plus the partial path. If the directory cannot be listed, the error is logged and
     * nothing is written.
     */
    public void writeDirectoryInfo (LocalBackupSession session, FilePath backupPartialPath, ClientFile destDir) throws IOException 
    {

        // Write the file list information
        String [] fileNames = destDir.list(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                // Filter out the info directory - the first file we add will make this directory!
                if (name.equals(LocalCDDVDBackupFormat.this.destination.getInfoDirName()))
                    return false;
                else
                    return true;
            }

        });
        if (fileNames == null)
        {
            session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Could not list files for directory {0} when writing directory info", destDir.getAbsolutePath()));
            return;
        }
        Document filesListDoc = volumeUtils.createXMLInfo(destDir, fileNames, true);
        ClientFile infoDir = destDir.getChild(destination.getInfoDirName());
        infoDir.mkdir();

        FilePath infoDirPath = getCurrentRootPath(session).getChild(backupPartialPath).getChild(destination.getInfoDirName());
        burnVolume.createDirectory(infoDirPath, infoDir.getMetaData());
        ClientFile fileListFile = infoDir.getChild(destination.getFileListFileName());
        XMLUtils.serializeToFile(filesListDoc, fileListFile);

        burnVolume.createFile(infoDirPath, fileListFile);
    }

	/**
	 * Every destination this format serves is a LocalCDDVDBackupDest; the cast gives access to its
	 * disc-specific settings.
	 */
	protected LocalCDDVDBackupDest getLocalCDDVDDest() {
		return (LocalCDDVDBackupDest)destination;
	}

	/**
	 * Parses the disc-info file back from the current staging directory's info folder, using the
	 * same root element name that writeDiscInfo writes.
	 */
	public DiscInfo readDiscInfo(LocalBackupSession session, PauserControlleeIF pauser) throws IOException, SAXException, AbortedException
	{
		ClientFile infoDirCF = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getLocalCDDVDDest().getInfoDirName());
		ClientFile discInfoFile = infoDirCF.getChild(getLocalCDDVDDest().getDiscInfoFileName());
		DiscInfoParseHandler discInfoParseHandler = new DiscInfoParseHandler();
		
		XMLDocParser<DiscInfo> parser = new XMLDocParser<DiscInfo>(kDiscInfoRootNodeName, discInfoParseHandler);
		return parser.parse(new InputSource(new FileInputStream(discInfoFile)), pauser);
	}

	/**
	 * Burns the current volume and any extra copies. Disc info is written first so it is part of
	 * the burned image, and only then is the current media added to otherMediaInfo. The engine
	 * reports kBurningDisc, and the prestaging manager is told full disk bandwidth is needed. Both
	 * are undone in finally even when a burn fails. With three copies, copy 0 is burned, then
	 * copies 1 and 2 each on a newly selected device.
	 */
	public void burnVolume(LocalBackupSession session, BurnSetupProperties burnProperties,
			boolean lastVolume, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		BackupServerProgressIndicatorIF progress = session.getProgress();
		
		EngineStatus previousStatus = EngineStatus.kIdle;
		// The DiscInfo marks whether this is the backup's last volume and lists the volumes burned
		// before it.
		writeDiscInfo(session, new DiscInfo(volumeNumber, curMediaInfo, lastVolume, otherMediaInfo), pauser);
		otherMediaInfo.add(curMediaInfo);	// Keep track of all the volumes in this session
		// The disc inventory maps this volume number to the media's ID, so entries can be traced
		// to a physical disc.
		getDiscInventory(session).setRootInfo(volumeNumber, curMediaInfo.getMediaID().toString());
		if (session.getEngine() != null)
		{
			previousStatus = session.getEngine().getStatus();
			session.getEngine().setStatus(EngineStatus.kBurningDisc);
		}
		
		PrestagingDirManager.getPrestagingDirManager().fullDiskBandwidthNeeded();
		try
		{
			doVolumeBurnAndErrorHandling(session, burnProperties, 0, progress, pauser);
			LocalCDDVDBackupDest localCDDVDBackupDest = getLocalCDDVDDest();
		
			for (int secondaryBurnNum = 1; secondaryBurnNum < localCDDVDBackupDest.getNumberOfCopies(); secondaryBurnNum++)
			{
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(new InfoLogMessage("Writing copy {0}", new Serializable[]{secondaryBurnNum}));
				selectBurnDevice(session, localCDDVDBackupDest.isUseMediaInDrive(),localCDDVDBackupDest.getMediaSet(), localCDDVDBackupDest.isMultipleSessions(),
						secondaryBurnNum);
				doVolumeBurnAndErrorHandling(session, burnDeviceProperties, secondaryBurnNum, progress, pauser);
			}
		}
		finally
		{
			PrestagingDirManager.getPrestagingDirManager().fullDiskBandwidthNotNeeded();
			if (session.getEngine() != null)
				session.getEngine().setStatus(previousStatus);
		}
	}

	/**
	 * Repeats the burn until it succeeds. After each failure, the media reservation and exclusive
	 * access are released, the error is logged and the user is asked whether to go on. Declining
	 * ends the backup with BackupFailedError. Accepting selects a device again into burnDevice,
	 * and the loop retries with the properties passed in.
	 */
	protected void doVolumeBurnAndErrorHandling(LocalBackupSession session,
			BurnSetupProperties burnProperties, int duplicateNumber, BackupServerProgressIndicatorIF progress, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		boolean	burnFinished = false;
		while (!burnFinished)
		{
			try
			{
				discBurning.burnVolume(burnDevice, burnVolume, burnProperties, progress, pauser);
				burnFinished = true;
				// Reservation and exclusive access are released after a successful burn as well,
				// so the drive is free for the next copy or disc.
				burnDevice.releaseMediaReservation();
				burnDevice.releaseExclusiveAccess();
			} catch (BurnFailedException e)
			{
				burnDevice.releaseMediaReservation();
				burnDevice.releaseExclusiveAccess();
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Burn failed with error {0}", new Serializable[]{e.getMessage()}));
				if (!Executor.runningExecutor.getExecutorControlImpl().shouldContinueAfterError(e))
					throw new BackupFailedError("User chose to abort", new UserAbortReason());
				selectBurnDevice(session, getLocalCDDVDDest().isUseMediaInDrive(),getLocalCDDVDDest().getMediaSet(), getLocalCDDVDDest().isMultipleSessions(), duplicateNumber);
			}
		}
	}

    /**
     * Unless the session is discarded, destination info files, the incremental inventory and the
     * disc inventory are added to the current volume. The volume is burned as the last one only if
     * it holds any file or directory, and the inventories are then merged. The staging directory
     * is returned to the manager in every case where one is set.
     */
    @Override
    public void finalize(LocalBackupSession session, boolean discardSession, iGeekLogger logger, PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException
    {
        if (!discardSession)
        {
            FilePath infoDirPath = FilePath.getFilePath("/").getChild(getLocalCDDVDDest().getInfoDirName());
            ClientFile infoDirCF = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getLocalCDDVDDest().getInfoDirName());
            // Clone destinations get no destination info files; the incremental inventory below is
            // still written when it applies.
            if (!destination.getOptions().isClone())
            {
                if (!infoDirCF.exists())
                    infoDirCF.mkdir();
                ((LocalCDDVDBackupDest)destination).writeInfo(((LocalCDDVDBackupSession)session).getCurrentStagingDir());
                burnVolume.createDirectory(infoDirPath, infoDirCF.getMetaData());
                ClientFile [] infoFiles = infoDirCF.listClientFiles();
                if (infoFiles == null)
                    throw new IOException("Could not read children for "+infoDirCF.getAbsolutePath());
                for (int curInfoFile = 0; curInfoFile < infoFiles.length; curInfoFile++)
                {
                    burnVolume.createFile(infoDirPath, infoFiles[curInfoFile]);
                }
            }
            // Incremental and versioned removable destinations also carry the incremental
            // inventory on the last disc, which is where getLastInventoryManager can find it for
            // the next backup.
            if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
            {
                if (!infoDirCF.exists())
                    infoDirCF.mkdir();
                ClientFile inventoryFile = infoDirCF.getChild(getLocalCDDVDDest().getIncrementalInventoryFileName());
                writeIncrementalInventory(session, inventoryFile, logger, pauser);
                burnVolume.createDirectory(infoDirPath, infoDirCF.getMetaData());
                burnVolume.createFile(infoDirPath, inventoryFile);
            }
            finalizeDiscInventory(session, logger, pauser, session.getProgress());
            if (burnVolume.getNumberOfFilesAndDirectories() > 0)
            {
                // The final burn uses burnDeviceProperties unchanged, so the disc stays appendable
                // if multi-session is on. Advancing afterwards only closes the burn volume, and an
                // exhausted media set at this point is logged, not raised, because nothing more
                // needs writing.
                burnVolume(session, burnDeviceProperties, true, pauser);
                try 
                {
                    advanceToNextVolume(session, pauser, false);
                } 
                catch (MediaSetExhaustedException e)
                {
                    logger.error(new ErrorLogMessage("Media set {0} has no more elements", new Serializable[]{getLocalCDDVDDest().getMediaSet().getName()}));
                }
            }
            mergeInventories(session, logger);
        }
        if (((LocalCDDVDBackupSession)session).getCurrentStagingDir() != null)
            PrestagingDirManager.getPrestagingDirManager().finishedWithPrestagingDir(((LocalCDDVDBackupSession)session).getCurrentStagingDir());
    }

    /**
     * Records the current volume's root info, then serializes the whole disc inventory as gzipped
     * XML into the staging info folder. flush runs before serializing so every pending entry is
     * included. A SAXException is only logged. The file goes on the disc only if the session
     * backed up or removed at least one file.
     */
    protected void finalizeDiscInventory(LocalBackupSession session,
            iGeekLogger logger, PauserControlleeIF pauser,
            BackupServerProgressIndicatorIF progress)
            throws IOException, FileNotFoundException, AbortedException
    {
        getDiscInventory(session).setRootInfo(volumeNumber, curMediaInfo.getMediaID().toString());
        FilePath infoDirPath = FilePath.getFilePath("/").getChild(getLocalCDDVDDest().getInfoDirName());
        ClientFile infoDirCF = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getLocalCDDVDDest().getInfoDirName());
        infoDirCF.mkdir();
        ClientFile inventoryFile = infoDirCF.getChild(getLocalCDDVDDest().getInventoryFileName());
        GZIPOutputStream outStream = new GZIPOutputStream(new FileOutputStream(inventoryFile));
        XMLDocSerializer<Inventory> serializer = new XMLDocSerializer<Inventory>("inventory", new InventorySerializeHandler());
        getDiscInventory(session).flush();
        try 
        {
            serializer.serialize(outStream, getDiscInventory(session).getInventory(), pauser);
        } 
        catch (SAXException e) 
        {
            logger.error(new ErrorLogMessage("Got a SAXException outputing inventory file"), e);
        }
        outStream.close();
        if (progress.getTotalFilesBackedUp() > 0
                || progress.getTotalFilesRemoved() > 0)
        {
            burnVolume.createDirectory(infoDirPath, infoDirCF.getMetaData());
            burnVolume.createFile(infoDirPath, inventoryFile);
        }
    }

    /**
     * Closes out a full disc and opens the next. The closing burn uses a clone of the shared
     * properties, so making the disc non-appendable and ejecting it does not change the properties
     * used for later discs. After the burn, the media advances, a device is chosen for copy 0, and
     * a new staging directory is set up. An exhausted media set becomes DestinationFullException.
     */
    protected void burnAndAdvanceToNextVolume(LocalBackupSession session,
            PauserControlleeIF pauser, FilePath sourcePath)
            throws IOException, AbortedException, DestinationFullException
    {
        BurnSetupProperties closingVolumeProperties;
        try 
        {
            closingVolumeProperties = (BurnSetupProperties) burnDeviceProperties.clone();
        } 
        catch (CloneNotSupportedException e1)
        {
            throw new InternalError("Couldn't clone the burn device properties");
        }
        closingVolumeProperties.setLeaveDiscAppendable(false);
        if (getLocalCDDVDDest().isUseMediaInDrive())
            closingVolumeProperties.setEjectAfterBurn(true);
        burnVolume(session, closingVolumeProperties, false, pauser);
        try 
        {
            advanceToNextVolume(session, pauser, true);
            selectBurnDevice(session, getLocalCDDVDDest().isUseMediaInDrive(),getLocalCDDVDDest().getMediaSet(), getLocalCDDVDDest().isMultipleSessions(), 0);
            setupPrestagingDir(session, pauser);

        } 
        catch (MediaSetExhaustedException e) 
        {
            session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("No more elements in media set - aborting"));
            throw new DestinationFullException("No more elements in media set");
        }
        // The new volume starts empty, so the source's parent directories are recreated on it
        // before the pending file is placed there.
        createParentDirectoryIfNeeded(session, sourcePath);
    }

    /**
     * Makes sure each ancestor directory of a source directory exists in staging and on the burn
     * volume. The current root is created in staging with the source base's metadata. The root's
     * components from index 1 on are then added to the burn volume, but only when the staging root
     * was missing. A staging directory that already exists means it was already added, so it is
     * skipped.
     */
    protected void createParentDirectoryIfNeeded(LocalBackupSession session,
            ClientFile sourceDirCF) throws IOException
    {
        FilePath backupPartialPath = sourceDirCF.getBackupPartialPath();
        FilePath prestagingPath = getCurrentRootPath(session);
        FilePath sourcePath = sourceDirCF.getBase();
        ClientFile currentRootDir = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getCurrentRootPath(session));
        if (!currentRootDir.exists())
        {
            currentRootDir.mkdirs();
            ClientFile sourceDirRoot = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
            currentRootDir.setMetaData(sourceDirRoot.getMetaData());	// Set the metadata on the new directory we created to match the original root
            FilePath createRootPath = FilePath.getFilePath("/");
            for (int curComponentNum = 1; curComponentNum < getCurrentRootPath(session).getNumComponents(); curComponentNum++)
            {
                createRootPath = createRootPath.getChild(getCurrentRootPath(session).getComponent(curComponentNum));
                burnVolume.createDirectory(createRootPath, currentRootDir.getMetaData());
            }
        }

        // Walks every component of the partial path except the last, which is the item itself. For
        // example, a/b/c yields a and then a/b. Empty components are skipped.
        for (int curPathComponentNum = 0; curPathComponentNum < backupPartialPath.getNumComponents() - 1; curPathComponentNum++)
        {
            String curComponentName = backupPartialPath.getComponent(curPathComponentNum);
            if (!curComponentName.equals(""))
            {
                // Check to see if we've written a directory for this part of the path already
                prestagingPath = prestagingPath.getChild(curComponentName);
                sourcePath = sourcePath.getChild(curComponentName);
                ClientFile prestagingDir = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(prestagingPath);
                if (!prestagingDir.exists())
                {
                    prestagingDir.mkdirs();
                    ClientFile sourceMidDirCF = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
                    prestagingDir.setMetaData(sourceMidDirCF.getMetaData());	// Set the metadata on the new directory we created to match the source directory
                    burnVolume.createDirectory(prestagingPath, prestagingDir.getMetaData());
                }
            }
        }
    }

    /**
     * Same ancestor creation for a path-based source. Here the source root comes from the
     * session's current source. The root's components are added to the burn volume on every call,
     * not only when the staging root is first created.
     */
    protected void createParentDirectoryIfNeeded(LocalBackupSession session,
            FilePath sourceCFPath) throws IOException
    {
        FilePath backupPartialPath = session.getBackupPartialPath(sourceCFPath);
        FilePath prestagingPath = getCurrentRootPath(session);
        FilePath sourcePath = session.getCurrentSource().getBackupSrcRootPath();
        ClientFile currentRootDir = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getCurrentRootPath(session));
        if (!currentRootDir.exists())
        {
            currentRootDir.mkdirs();
            ClientFile sourceDirRoot = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
            currentRootDir.setMetaData(sourceDirRoot.getMetaData());	// Set the metadata on the new directory we created to match the original root
        }
        FilePath createRootPath = FilePath.getFilePath("/");
        for (int curComponentNum = 1; curComponentNum < getCurrentRootPath(session).getNumComponents(); curComponentNum++)
        {
            createRootPath = createRootPath.getChild(getCurrentRootPath(session).getComponent(curComponentNum));
            burnVolume.createDirectory(createRootPath, currentRootDir.getMetaData());
        }
        
        for (int curPathComponentNum = 0; curPathComponentNum < backupPartialPath.getNumComponents() - 1; curPathComponentNum++)
        {
            String curComponentName = backupPartialPath.getComponent(curPathComponentNum);
            if (!curComponentName.equals(""))
            {
                // Check to see if we've written a directory for this part of the path already
                prestagingPath = prestagingPath.getChild(curComponentName);
                sourcePath = sourcePath.getChild(curComponentName);
                ClientFile prestagingDir = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(prestagingPath);
                if (!prestagingDir.exists())
                {
                    prestagingDir.mkdirs();
                    ClientFile sourceMidDirCF = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
                    prestagingDir.setMetaData(sourceMidDirCF.getMetaData());	// Set the metadata on the new directory we created to match the source directory
                    burnVolume.createDirectory(prestagingPath, prestagingDir.getMetaData());
                }
            }
        }
    }

	/**
	 * Prepares where a split file's next segment goes. Segment 0 goes on the current volume. Any
	 * later segment first burns the current disc and advances. Segment files are named from the
	 * destination name, for example data.bin with segment 2 becomes data.bin.2.spt. The returned
	 * info allows the space left minus 5242880 bytes, under the current volume number.
	 */
	public SplitFileSegmentInfo advanceSegmentFile(LocalBackupSession session, FilePath sourceFile, int segmentNum, boolean compress, boolean encrypt, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		FilePath destinationPath = getDestinationPath(session, sourceFile, compress, encrypt);
		if (segmentNum != 0)
			burnAndAdvanceToNextVolume(session, pauser, sourceFile);

			String segmentFileName = destinationPath.getName() + "." + segmentNum + ".spt";
			FilePath parentPath = destinationPath.getParent();
			destinationPath = parentPath.getChild(segmentFileName);
			ClientFile destinationCF = ((LocalCDDVDBackupSession) session).getCurrentStagingDir().getChild(getCurrentRootPath(session).getChild(destinationPath));
			SplitFileSegmentInfo returnInfo = new MultiVolumeSplitFileSegmentInfo(volumeNumber, currentSpaceAvailable - burnVolume.getSpaceUsed() - 5242880L, destinationCF);	// Leave room on the volume for later management data
			return returnInfo;
	}

	/**
	 * Registers a completed segment on the current burn volume in the source file's parent
	 * directory under the current root. A kNoOperation root entry is added for the current volume
	 * so the disc inventory lists the volume that holds the segment.
	 */
	public void segmentFileSegmentFinished(LocalBackupSession session, FilePath sourceFilePath, ClientFile finishedSegmentFile) throws IOException
	{
		FilePath inventoryPath = getCurrentRootPath(session).getChild(session.getBackupPartialPath(sourceFilePath));
		getDiscInventory(session).addDirectory(volumeNumber, getCurrentRootPath(session), BackupItemOperation.kNoOperation, null);
		FilePath parentPath = inventoryPath.getParent();
		burnVolume.createFile(parentPath, finishedSegmentFile);
	}
    /**
     * Gets a staging directory big enough for currentSpaceAvailable. The session's directory is
     * cleared first so the loop always requests a new one. If there is not enough room, the user
     * picks an action. 0 accepts the smaller space, lowering both budgets and retrying. 1 rethrows
     * the error. 3 asks for another burn device, then falls into default. Every value except 1
     * retries.
     */
    public void setupPrestagingDir(LocalBackupSession session, PauserControlleeIF pauser) throws IOException, AbortedException
    {
        ((LocalCDDVDBackupSession) session).setCurrentStagingDir(null);
        // We keep trying to get a prestaging dir until either we succeed or we abort because there's no point in continuing without an alternate
        while (((LocalCDDVDBackupSession) session).getCurrentStagingDir() == null)
        {
            pauser.checkPauseAndAbort();
            try 
            {
                ClientFile prestagingDir = PrestagingDirManager.getPrestagingDirManager().getPrestagingDir(currentSpaceAvailable, pauser);
                ((LocalCDDVDBackupSession) session).setCurrentStagingDir(prestagingDir);
                ClientFile workingRoot = prestagingDir;
                // The working root is the destination folder inside the staging directory when a
                // folder name is set, otherwise the staging directory itself. The destination root
                // is always the staging directory.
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

    /**
     * Creates the disc inventory as a temporary inventory while running as system administrator,
     * and runAsUser is restored in finally. The split-file property is registered so segment lists
     * can be serialized, parsed and packed with the inventory.
     */
    public void setupDiscInventory(LocalBackupSession session, iGeekLogger logger) throws IOException
    {
        SystemInfo.getSystemInfo().getSecurityManager().runAsSystemAdmin();
        try
        {
        Inventory temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
        try
        {
            temporaryInventory.open();
        }
        catch (CorruptedFileException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            throw new InternalError("Could not create temporary inventory");
        }
        setDiscInventory(session, new InventoryManager(temporaryInventory, logger));
        getDiscInventory(session).getInventory().addPropertyInfo(new PropertyInfo(kSplitFileInfo, SegmentInfo[].class, 
        		SplitFileInfoSerializeHandler.class, 
        		SplitFileInfoParseHandler.class,
        		SplitFileInfoMsgPack.class));
        }
        finally
        {
            SystemInfo.getSystemInfo().getSecurityManager().runAsUser();
        }
    }

    /**
     * Releases the disc burning implementation. It is also called when device selection is
     * cancelled in prepareToWriteFiles.
     */
    public void closeWriter() throws IOException
    {
        if (discBurning != null)
        {
            discBurning.close();
        }
    }

    /**
     * Builds the staged path of a file under the current root. Compressed files get the
     * destination's compressed extension as a suffix, encrypted ones get as.enc or as.gz.enc, and
     * plain files keep their partial path. This format always passes encrypt as false.
     */
    protected FilePath getDestinationPath(LocalBackupSession session, ClientFile sourceFile, boolean compress, boolean encrypt)
    {
        FilePath destinationPath;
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

    /**
     * Disc backups keep no old versions to prune, so nothing is deleted and false is returned.
     */
    public boolean deleteOldestVersion(PauseAbort pauser) throws AbortedException, IOException
    {
        return false;
    }

    /**
     * Restores cannot be started from a root of this format; any call throws.
     */
    public RestoreFileDescriptor getRoot(Date rootDate,
            int incrementalLevel)
    {
        throw new UnsupportedOperationException();
    }


	protected InventoryManager getDiscInventory(LocalBackupSession session) 
	{
		return (InventoryManager) session.getPerSessionProperty(kDiscInventoryPropertyName);
	}

	protected void setDiscInventory(LocalBackupSession session, InventoryManager discInventory) 
	{
		session.setPerSessionProperty(kDiscInventoryPropertyName, discInventory);
	}

	public FilePath getCurrentRootPath(LocalBackupSession session) 
	{
		return (FilePath) session.getPerSessionProperty(kCurrentRootPathPropertyName);
	}

	public void setCurrentRootPath(LocalBackupSession session,
			FilePath currentRootPath) 
	{
		session.setPerSessionProperty(kCurrentRootPathPropertyName, currentRootPath);
	}

	/**
	 * Takes the media set's current media as curMediaInfo, closes any previous burn volume, and
	 * creates a recordable volume named after the media. advanceToNextVolume relies on this to
	 * rename the next disc.
	 */
	public void setBurnVolume() throws IOException, AbortedException 
	{
		curMediaInfo = (VolumeInfo) getLocalCDDVDDest().getMediaSet().getCurrentMedia();
		String mediaName = curMediaInfo.getMediaName();
		if (burnVolume != null)
			burnVolume.close();
		burnVolume = discBurning.createRecordableVolume(mediaName, null);
	}

	/**
	 * On the first call only, while burnDevice is null, chooses a device and opens the burn
	 * volume. A cancelled selection closes the writer and throws
	 * UserCancelledCDDVDWriterSelectionException. An abort while opening the volume closes the
	 * writer and is only logged. A staging directory is then set up if the session has none.
	 */
	@Override
	public void prepareToWriteFiles(LocalBackupSession session,
			PauserControlleeIF pauser) throws IOException, AbortedException
	{
		if (burnDevice == null)
		{
			try
			{
				selectBurnDevice(session, getLocalCDDVDDest().isUseMediaInDrive(),
						getLocalCDDVDDest().getMediaSet(), getLocalCDDVDDest().isMultipleSessions(), 0);
			} catch (AbortedException e1)
			{
				closeWriter();
				throw new UserCancelledCDDVDWriterSelectionException();
			}
			try
			{
				setBurnVolume();
			} catch (AbortedException e)
			{
				closeWriter();
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Got AbortedException setting burn volume"), e);
			}
		}
		if (((LocalCDDVDBackupSession) session).getCurrentStagingDir() == null)
			setupPrestagingDir(session, pauser);
	}

	/**
	 * After the superclass check, compares the file against the whole per-volume budget, not the
	 * space left on the volume. A file larger than a volume's budget raises
	 * DestinationFullException.
	 */
	@Override
	protected void checkSpace(FilePath copyPath, ClientFileMetaData fileToCopyMD) throws DestinationFullException
	{
		super.checkSpace(copyPath, fileToCopyMD);
		if (currentSpaceAvailable < fileToCopyMD.getFileLength())
			throw new DestinationFullException("CD/DVD is full, advancing to next");
	}
}
