/*
 * Abstract CD/DVD backup server that hands most backup work to a LocalCDDVDBackupFormat taken from
 * the destination, and registers itself with that format in the constructor. The constructor also
 * decides whether backups are prestaged and, for password-protected destinations, sets up a
 * 128-bit Rijndael key generator. Directory traversal is driven by backupDirectory(ClientFile),
 * which first post-processes each directory being left (writing its directory info through the
 * format) and then records the new current directory. Incremental checks, session setup, segment
 * files and finalizing are delegated to the format, while subclasses supply disc burning, file
 * copying and volume lookup. close shuts the format's writer, then the media set, then notifies
 * the manager.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.pauseabort.PauserControllerIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

public abstract class LocalCDDVDBackupServer extends BackupServerBase
{
    public static final String kDiscInfoRootNodeName = "discInfo";
    public static final String kSplitFileInfo = "splitFileInfo";
    
    protected Logger logger;
    protected int totalFiles;
    protected long totalBytes;
    protected FileCopy fileCopier;
    /**
     * Byte counts for the current volume and the whole media set; they are not updated in this
     * class.
     */
    protected long currentSpaceAvailable, totalSpaceAvailable;
    protected int volumeNumber;
    /**
     * When true, getStatusForBackingUp reports prestaging instead of the base class status.
     */
    protected boolean alwaysPrestage;
    
    public FilePath rootPath;
    protected FilePath curDirectory;

    /**
     * Created only when the destination is password protected; null otherwise.
     */
    private KeyGenerator aesKeyGenerator;

    /**
     * Stays null until setEncryptKey is called.
     */
    protected PublicKey encryptKey = null;
    protected LocalCDDVDBackupFormat volumeFormat;

	/**
	 * Last directory entered through backupDirectory(ClientFile); while it is null, postprocessTo
	 * does nothing.
	 */
	protected FilePath currentDirectoryPath;
    
    public LocalCDDVDBackupServer(LocalBackupDest inDestination, Date versionTime, int incrementalLevel, LoggerGroup<BackupLoggerPhases> inLogger, boolean inReadOnly) throws IOException, KeysDontMatchException
    {
    	super(inDestination);
        logger = inLogger.getDefaultLogger();
		// The format must exist and have this server set before anything else calls into it,
		// because the delegating methods below use it directly.
		volumeFormat = getLocalCDDVDDest().getVolumeFormat(true, logger);
		volumeFormat.setServer(this);
        
        rootPath = getLocalCDDVDDest().getRootPath();
        this.logger = logger = inLogger.getDefaultLogger();
        readOnly = inReadOnly;
        fileCopier = getFileCopier();
        BackupDestOption options = getLocalCDDVDDest().getOptions();
        String alwaysPrestageString = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.alwaysPrestage");
        // A preference value starting with Y in any case, such as "yes" or "Y", forces prestaging.
        // Otherwise prestaging is on if the destination asks for it or if compression or password
        // protection is enabled, since either of these changes the data before it reaches the
        // disc.
        if (alwaysPrestageString != null && alwaysPrestageString.toUpperCase().startsWith("Y"))
        	alwaysPrestage = true;
        else
        	alwaysPrestage = getLocalCDDVDDest().isPrestage() || options.isCompressed() || options.isPasswordProtected();

        
        if (inDestination.getOptions().isPasswordProtected())
        {
            try
            {
                // Rijndael is the algorithm standardized as AES; a missing provider is treated as
                // a broken install and raised as an InternalError rather than an IOException.
                aesKeyGenerator = KeyGenerator.getInstance("Rijndael");
                aesKeyGenerator.init(128);
            } catch (NoSuchAlgorithmException e)
            {
                throw new InternalError("Could not find key algorithm Rijndael - crypto libraries not loaded properly"); 
            }
        }
        
    }
    
	public FileBackupStatus backupRequiredForDirectory(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD, String[] nodesInDirectory) throws IOException
	{
		// For incremental or versioned removable destinations the format decides, and the session
		// must then be a LocalIncrementalBackupSession or the cast fails. Any other destination
		// backs up every directory as new.
		if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
			return volumeFormat.shouldBackupForIncremental((LocalIncrementalBackupSession) session, checkPath, sourceMD, logger);
		else
			return FileBackupStatus.kBackupNewFile;
	}

	public FileBackupStatus backupRequiredForFile(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD) throws IOException
	{
		// Uses the same rule as backupRequiredForDirectory, so files and directories are judged
		// the same way.
		if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
			return volumeFormat.shouldBackupForIncremental((LocalIncrementalBackupSession) session, checkPath, sourceMD, logger);
		else
			return FileBackupStatus.kBackupNewFile;		
	}

	public FileCopyQueue restoreFiles(RestoreDescription filesToRestore,
			PauserControllerIF pauser) throws IOException, AbortedException
	{
		return null;
	}

	public void setOverallBackupStats(LocalBackupSession session, int inTotalFiles, long inTotalBytes)
	{
		// Keeps the totals on the server and also pushes them into the session's progress so
		// progress reporting has a denominator.
		totalFiles = inTotalFiles;
		totalBytes = inTotalBytes;
		session.getProgress().setTotalFilesToBeBackedup(totalFiles);
		session.getProgress().setTotalBytesToBeBackedup(totalBytes);
	}

	@Override
	public boolean supportsSegmentCheck()
	{
		return false;
	}

	public void backupFile(LocalBackupSession localBackupSession,
			FilePath sourcePath, FilePackage sourceFilePackage,
			PauserControlleeIF pauser, FileBackupStatus status) throws IOException,
			AbortedException, RemoteException
	{
	}

	public void deleteDirectory(ClientFile directoryToDelete,
			PauserControlleeIF pauser) throws IOException, AbortedException
	{
		// No directory deletes in this format
		
		
	}

	public void deleteFile(ClientFile deleteFile, ClientFile checkFile,
			ClientFile destDir, PauserControlleeIF pauser) throws IOException,
			AbortedException
	{
		// No file deletes in this format		
	}

	public void postProcessDirectory(LocalBackupSession localBackupSession,
			FilePath directoryToPostProcess, ClientFileMetaData sourceMD,
			PauserControlleeIF pauser) throws AbortedException, IOException
	{
		// Clone destinations skip directory info entirely, and they also skip the pause check.
		if (destination.getOptions().isClone())
			return;
		pauser.checkPauseAndAbort();
		// Maps the source directory to its path inside the backup, then resolves it under the
		// session's working root, where the format writes the directory info.
		FilePath backupPartialPath = localBackupSession.getBackupPartialPath(directoryToPostProcess);
		ClientFile destDir = localBackupSession.getWorkingRoot().getChild(backupPartialPath);
		volumeFormat.writeDirectoryInfo(localBackupSession, backupPartialPath, destDir);
	}

    @Override
	public void prepareForBackup(LocalBackupSession session, BackupSrc curSrc,
			int incrementalLevel, iGeekLogger logger) throws IOException 
	{
		volumeFormat.prepareForBackup(session, curSrc, incrementalLevel, logger);
	}

    protected void setupNewInventory(iGeekLogger logger) throws IOException
    {
        
    }
    
	/**
	 * Creates the backup session through the volume format and lets the volume format initialize it.
	 * @param trashCanOwner passed on to the volume format when the session is created
	 * @return the new session
	 * @throws IOException
	 */
    @Override
	protected BackupSession createBackupSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) throws IOException
	{
    	BackupSession returnSession = volumeFormat.createSession(loggerGroup, trashCanOwner);
		volumeFormat.initBackupSession((LocalBackupSession)returnSession);
    	return returnSession;
	}

	public void prepareToWriteFiles(LocalBackupSession session,
			PauserControlleeIF pauser) throws IOException, AbortedException {
		volumeFormat.prepareToWriteFiles(session, pauser);
		
	}

    @Override
    public void finalizeSource(LocalBackupSession localBackupSession)
    {
        
    }
    
    @Override
    public void finalizeSession(LocalBackupSession session, boolean discardSession, iGeekLogger logger, PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException
    {		
    	// The format finalizes first, so its volume work is done before the base class finalizes
    	// the session.
    	volumeFormat.finalize(session, discardSession, logger, pauser);
    	super.finalizeSession(session, discardSession, logger, pauser);
    }

	public void backupDirectory(LocalBackupSession session, FilePath backupDirPath, String[] sourceList, ClientFileMetaData sourceMD, boolean isMountPoint, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException
	{
		volumeFormat.backupDirectory(session, backupDirPath, sourceList, sourceMD, isMountPoint, pauser, progress, status);
	}
    
    public void backupDirectory(LocalBackupSession session, ClientFile directoryToBackup, PauserControlleeIF pauser,
            FileBackupStatus status) throws IOException, AbortedException 
    {
    	FilePath backupDirPath = directoryToBackup.getFilePath();
    	// Must run before currentDirectoryPath is updated, because postprocessTo walks up from the
    	// previous directory to find which directories are being left.
    	postprocessTo(session, backupDirPath, pauser);
    	currentDirectoryPath = backupDirPath;
    	volumeFormat.backupDirectory(session, directoryToBackup, pauser, session.getProgress(), status);
	}
    
	public void backupFile(LocalBackupSession localBackupSession,
			FilePackage sourceFilePackage, PauserControlleeIF pauser,
			FileBackupStatus status) throws IOException, AbortedException,
			RemoteException
	{
		// The file path is taken from the package itself, and progress comes from the session.
		volumeFormat.backupFile(localBackupSession, sourceFilePackage.getFilePath(), sourceFilePackage, pauser, localBackupSession.getProgress(), status);
		
	}

	public void backupEncryptedFile(LocalBackupSession session,
			BackupSrc source, ClientFile fileToBackup, PublicKey publicKey, Key fileKey,
			PauserControlleeIF pauser, FileBackupStatus status) throws IOException,
			AbortedException
	{
	}

	public void setBackupVersionTimeAndIncrementalLevel(
			LocalBackupSession session, Date versionTime, int incrementalLevel)
			throws IOException
	{
	}

	@Override
	public String[] getSourceNames()
	{
		return null;
	}
    
    public void advanceToNextVolume(LocalBackupSession session)
    	throws IOException, MediaSetExhaustedException 
    {
    	volumeFormat.advanceToNextVolume(session);
    }
    
    /**
     * By default, we never do a reference backup on CDs / DVDs
     */
    public FileBackupStatus backupRequired(BackupSrc source, ClientFile fileToCheck, BackupSessionBase session) throws IOException
    {
        return FileBackupStatus.kNoBackup;
    }
    
    
    /**
     * Post-processes every directory between the previous current directory and the nearest
     * ancestor that contains the target. For example, with current /a/b/c and target /a/d, it
     * post-processes /a/b/c and then /a/b, and stops at /a.
     */
    protected void postprocessTo(LocalBackupSession session, FilePath directoryToExitTo, PauserControlleeIF pauser) throws IOException, AbortedException
    {
    	if (currentDirectoryPath != null)
    	{
			ClientFile backupSrcDir = session.getCurrentSource().getBackupSrcRoot();
			FilePath backupSrcPath = backupSrcDir.getFilePath();

    		// When the target lies inside the current directory (a descent), nothing is left, so
    		// nothing is post-processed.
    		if (!directoryToExitTo.startsWith(currentDirectoryPath))
    		{
    			for (FilePath popPath = currentDirectoryPath; !directoryToExitTo.startsWith(popPath); popPath = popPath.getParent())
    			{
    				// Each popped path is re-expressed relative to the backup source root so the
    				// matching source directory and its metadata can be found.
    				FilePath sourcePartialPath = popPath.getPathRelativeTo(backupSrcPath);
    				ClientFile postProcessDirectory = backupSrcDir.getChild(sourcePartialPath);
    				try 
    				{
						postProcessDirectory(session, postProcessDirectory.getFilePath(), postProcessDirectory.getMetaData(), pauser);
					} catch (IOException e) 
					{
						// A failure on one directory is logged and the walk continues, so the
						// remaining ancestors still get their directory info.
						session.getDefaultLogger().error(new ErrorLogMessage("Caught exception"), e);
					}
    			}
    		}
    	}
    }
    
    
	public void close(PauserControlleeIF pauser) throws IOException, AbortedException
	{
		// The writer closes before the media set it writes to.
		volumeFormat.closeWriter();
		getLocalCDDVDDest().getMediaSet().close();
        if (manager != null)
            manager.serverFinished(this);
	}
    
  
	public void setDecryptKey(PrivateKey newDecryptKey) 
	{

	}

	public void setEncryptKey(PublicKey newEncryptKey) 
	{
		encryptKey = newEncryptKey;
	}

	protected void selectBurnDevice(LocalBackupSession session, boolean useMediaInDrive, MediaSet currentMediaSet, boolean leaveAppendable, int copyNum) throws IOException, AbortedException
	{
		// Burn device selection belongs entirely to the format; copyNum and leaveAppendable are
		// passed through unchanged.
		volumeFormat.selectBurnDevice(session, useMediaInDrive, currentMediaSet, leaveAppendable, copyNum);
	}
	
	protected abstract Volume[] getVolumesForMountedMedia(BurnDevice device);

	private LocalCDDVDBackupDest getLocalCDDVDDest()
	{
		// The destination must be a LocalCDDVDBackupDest; any other type throws ClassCastException
		// here.
		return (LocalCDDVDBackupDest)destination;
	}
    protected abstract DiscBurning getDiscBurning() throws IOException;
    protected abstract FileCopy getFileCopier();

	public boolean deleteOldestVersion(LocalBackupSession session,
			PauserControlleeIF pauser) throws AbortedException, IOException 
	{
		return false;
	}
	
	@Override
	public EngineStatus getStatusForBackingUp()
	{
		// Prestaging stages the backup before burning, so the engine status shows that stage
		// instead of the base status.
		if (alwaysPrestage)
			return EngineStatus.kPreStagingDisc;
		return super.getStatusForBackingUp();
	}

	public SplitFileSegmentInfo advanceSegmentFile(LocalBackupSession session,
			FilePath sourceFilePath, int segmentNum, boolean compress,
			boolean encrypt, PauserControlleeIF pauser) throws IOException, AbortedException 
	{
		// Called by LocalCDDVDSplitFileDescriptor.next, which passes segment numbers counting up
		// from 0.
		return volumeFormat.advanceSegmentFile(session, sourceFilePath, segmentNum, compress, encrypt, pauser);
	}

	public void segmentFileSegmentFinished(LocalBackupSession session,
			FilePath sourceFilePath, ClientFile finishedSegmentFile)
			throws IOException 
	{
		volumeFormat.segmentFileSegmentFinished(session, sourceFilePath, finishedSegmentFile);
	}
}
