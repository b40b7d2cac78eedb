/*
 * Drives backup and restore against a local file-system destination and passes nearly every
 * operation on to the LocalFSBackupFormat given at construction, which is linked back to this
 * server. During backup, currentDirectoryPath holds the directory last handed to backupDirectory,
 * and postprocessTo runs against it before each new directory. backupFile loops until a file is
 * written or skipped, moving to the next volume whenever the destination fills. Restore shares one
 * RestoreScanner held in a field: restoreFiles must run first to create it, then
 * preflightScanForRestoreFiles, and then scanForRestoreFiles when the preflight returned a restart
 * point.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.executor.RestoreScanner;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.DestinationFullException;
import com.qualatia.util.exceptions.InsufficientSecurityRights;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

/**
 * Backup and restore server that writes to a local file system destination
 * through a LocalFSBackupFormat.
 */

public class LocalFSBackupServer extends BackupServerBase implements RestoreServer
{
	/**
	 * Created by restoreFiles; the preflight scan, main scan and restore byte and object counts
	 * all read it, so they depend on restoreFiles having run first.
	 */
	protected RestoreScanner restoreScanner;

	private BackupServerProgressIndicatorIF progress;
	/**
	 * Set only when the destination is password protected; backupFile draws a fresh per-file key
	 * from it.
	 */
	private KeyGenerator aesKeyGenerator;
	/**
	 * Set only by the ClientFile overload of backupDirectory.
	 */
	protected ClientFile currentDirectory;
	/**
	 * Path of the directory last passed to backupDirectory; postprocessTo compares the next target
	 * against it and may reset it to null.
	 */
	protected FilePath currentDirectoryPath;
	/**
	 * Does the on-disk work; the constructor hands it this server before storing it.
	 */
	protected LocalFSBackupFormat volumeFormat;

	/**
	 * A missing Rijndael (AES) algorithm becomes an InternalError rather than a checked exception,
	 * and an IOException from writing destination info is logged and then rethrown to the caller.
	 */
	public LocalFSBackupServer(LocalFSBackupDest inDestination, LocalFSBackupFormat volumeFormat, boolean inReadOnly) throws IOException, KeysDontMatchException
	{
		super(inDestination);
		// Registered before anything else uses the format, so the format can call back into this
		// server.
		volumeFormat.setServer(this);
		this.volumeFormat = volumeFormat;
		readOnly = inReadOnly;
		destination = inDestination;
		if (inDestination.getOptions().isPasswordProtected())
		{
			try {
				aesKeyGenerator = KeyGenerator.getInstance("Rijndael");
				// 128-bit keys; each password-protected file later gets its own key from this
				// generator.
				aesKeyGenerator.init(128);
			} catch (NoSuchAlgorithmException e) {
				throw new InternalError("Could not find key algorithm Rijndael - crypto libraries not loaded properly");
			}
		}
		try
		{
			// A read-only server never writes destination info, so opening a destination for
			// restore leaves that info untouched.
			if (!readOnly)
				inDestination.writeInfo();
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).fatal(new DebugLogMessage("Could not write destination info"), e);
			throw e;
		}
		
	}
	
	@Override
	protected BackupSession createBackupSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) throws IOException, AbortedException
	{
		// The format both creates and initializes the session; initBackupSession takes a
		// LocalBackupSession, so a format returning another BackupSession type fails here with a
		// ClassCastException.
		BackupSession returnSession = volumeFormat.createSession(loggerGroup, trashCanOwner);
		volumeFormat.initBackupSession((LocalBackupSession) returnSession);
		return returnSession;
	}
	
	public RestoreSession createRestoreSession(LoggerGroup<RestoreLoggerPhases> loggerGroup) throws AbortedException
	{
		// Same create-then-initialize pattern as backup, with a LocalRestoreSession cast.
		RestoreSession returnSession = volumeFormat.createRestoreSession(loggerGroup);
		volumeFormat.initRestoreSession((LocalRestoreSession) returnSession);
		return returnSession;
	}
		
	public void prepareToWriteFiles(LocalBackupSession session, PauserControlleeIF pauser) throws IOException,
			AbortedException {
		volumeFormat.prepareToWriteFiles(session, pauser);
	}

	public LocalFSBackupFormat getVolumeFormat() {
		return volumeFormat;
	}

	@Override
	public void finalizeSource(LocalBackupSession localBackupSession) throws IOException, AbortedException
	{
		volumeFormat.finalizeSource(localBackupSession);
	}

	@Override
	public void finalizeSession(LocalBackupSession session, boolean discardSession, iGeekLogger logger, PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException
	{
		// The format finalizes first and the base class second, in that fixed order.
		volumeFormat.finalize(session, discardSession, logger, pauser);
		super.finalizeSession(session, discardSession, logger, pauser);
	}

	public void close(PauserControlleeIF pauser) throws IOException
	{
		// The pauser goes straight to the format; the no-argument close below passes null instead.
		volumeFormat.close(pauser);
		// manager may be unset, in which case no one is told the server finished.
		if (manager != null)
			manager.serverFinished(this);

	}
	

	public void close() throws IOException {
		volumeFormat.close(null);
		if (manager != null)
			manager.serverFinished(this);
	}


	@Override
	public boolean supportsSegmentCheck() {
		// This server never offers segment checks.
		return false;
	}


	
	public FileBackupStatus backupRequiredForDirectory(LocalBackupSession session, FilePath checkPath, ClientFileMetaData checkMD, String [] sourceFileListing)
	throws IOException
	{
		try
		{
			// Directory check: passes true and the source listing so the format can take the
			// directory's contents into account.
			return volumeFormat.backupRequired(session, checkPath, checkMD, true, sourceFileListing);
		}
		catch (FileNotFoundException e)
		{
			// A source that vanished before the check needs no backup and raises no error.
			return FileBackupStatus.kNoBackup;
		}
	}

	public FileBackupStatus backupRequiredForFile(LocalBackupSession session, FilePath checkPath, ClientFileMetaData checkMD) throws IOException {
		try
		{
			// File check: there is no listing, so null is passed.
			return volumeFormat.backupRequired(session, checkPath, checkMD, false, null);
		}
		catch (FileNotFoundException e)
		{
			return FileBackupStatus.kNoBackup;
		}
	}

	public void backupDirectory(LocalBackupSession session, ClientFile directoryToBackup, PauserControlleeIF pauser, FileBackupStatus status) throws IOException, AbortedException
	{
		FilePath backupDirPath = directoryToBackup.getFilePath();
		// Post-processing runs before currentDirectoryPath moves to the new directory, because
		// postprocessTo compares against the previous value.
		postprocessTo(session, backupDirPath, pauser);
		currentDirectoryPath = backupDirPath;
		currentDirectory = directoryToBackup;
		volumeFormat.backupDirectory(session, directoryToBackup, pauser, session.getProgress(), status);
	}

	
	public void backupDirectory(LocalBackupSession session, FilePath backupDirPath, String [] sourceList, ClientFileMetaData sourceMD,
			boolean isMountPoint, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException {
		postprocessTo(session, backupDirPath, pauser);
		currentDirectoryPath = backupDirPath;
		// Unlike the ClientFile overload, this leaves currentDirectory unchanged and uses the
		// caller's progress indicator instead of the session's.
		volumeFormat.backupDirectory(session, backupDirPath, sourceList, sourceMD, isMountPoint, pauser, progress, status);
	}

	protected void postprocessTo(LocalBackupSession session, FilePath directoryToExitTo, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		// This function goes backwards from the current directory until it hits a common base
		if (currentDirectoryPath != null && !directoryToExitTo.startsWith(currentDirectoryPath))
			currentDirectoryPath = null;
		if (currentDirectoryPath != null)
		{
			ClientFile backupSrcDir = session.getCurrentSource().getBackupSrcRoot();
			FilePath backupSrcPath = backupSrcDir.getFilePath();
			if (!directoryToExitTo.startsWith(currentDirectoryPath))
			{
				for (FilePath popPath = currentDirectoryPath; !directoryToExitTo.startsWith(popPath); popPath = popPath.getParent())
				{	
					// Each popped path is made relative to the source root so the matching
					// ClientFile can be found under backupSrcDir; with root /Users/a and popPath
					// /Users/a/docs/x, the child looked up is docs/x.
					FilePath sourcePartialPath = popPath.getPathRelativeTo(backupSrcPath); 
					ClientFile postProcessDirectory = backupSrcDir.getChild(sourcePartialPath);
					// A failure on one directory is logged and the walk continues with its parent,
					// so one bad directory does not stop the rest.
					try
					{
						postProcessDirectory(session, postProcessDirectory.getFilePath(), postProcessDirectory.getMetaData(), pauser);
					}
					catch (IOException e)
					{
						session.getDefaultLogger().error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		}
	}

	public void postProcessDirectory(LocalBackupSession localBackupSession, FilePath directoryToPostProcess, ClientFileMetaData sourceMD, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		volumeFormat.postProcessDirectory(localBackupSession, directoryToPostProcess, sourceMD, pauser);
	}
	
	protected void recreateDirPath(LocalBackupSession session, FilePath dirPathToRecreate, PauserControlleeIF pauser, FileBackupStatus status) throws IOException, AbortedException
	{
		// Builds a ClientFile for the path through SystemInfo and reruns the format's directory
		// backup; currentDirectoryPath is not updated, so no post-processing is triggered.
		ClientFile recreateDir = SystemInfo.getSystemInfo().getClientFileForPath(dirPathToRecreate);
		volumeFormat.backupDirectory(session, recreateDir, pauser, session.getProgress(), status);
	}

	/**
	 * Loops until the file is written or found unreadable; a full destination closes out the
	 * current source's directories, moves to the next volume and retries the same file there.
	 */
	public void backupFile(LocalBackupSession localBackupSession, FilePackage sourceFilePackage, PauserControlleeIF pauser, FileBackupStatus status) throws IOException, AbortedException, RemoteException {
		FilePath sourcePath = sourceFilePackage.getFilePath();
		boolean copied = false;

		ClientFileMetaData metaData = sourceFilePackage.getMetaData();
		while (!copied)
		{
			try
			{
				// Space is checked on every pass, so after a volume change the new volume is
				// checked before the retry.
				volumeFormat.checkSpace(sourcePath, metaData);
				if (destination.getOptions().isPasswordProtected())
				{
					Key fileKey = aesKeyGenerator.generateKey();	// A new key is generated for each file
					// Both the session's key and the new per-file key go to the format.
					volumeFormat.backupEncryptedFile(localBackupSession, sourcePath, sourceFilePackage, localBackupSession.getEncryptKey(), fileKey, pauser, localBackupSession.getProgress(), status);
				}
				else
				{
					volumeFormat.backupFile(localBackupSession, sourcePath, sourceFilePackage, pauser, localBackupSession.getProgress(), status);
				}
				copied = true;
			}
			catch (FileNotFoundException e)
			{
				// InsufficientSecurityRights arrives as a FileNotFoundException, so unreadable
				// files land in this branch but get their own message.
				if (e instanceof InsufficientSecurityRights)
					localBackupSession.getDefaultLogger().error(new ErrorLogMessage("You have Insufficient Security Rights to copy this file {0}", new Serializable[]{sourcePath.toString()}), e);
				else
					localBackupSession.getDefaultLogger().error(new ErrorLogMessage("{0} was deleted before being backed up", new Serializable[]{sourcePath.toString()}), e);
				copied = true;		// No sense trying to copy - it's gone or we can't read
			}
			catch (DestinationFullException e)
			{
				// Close out the current source, then advance to the next volume
				BackupSrc currentSource = localBackupSession.getCurrentSource();
				// sourceRootPath names the root of the current source, so postprocessTo closes
				// every directory still open below it before the volume changes.
				FilePath sourceRootPath = null;
				// Prefers the source directory and falls back to the volume root; with neither, no
				// post-processing happens before the volume change.
				if (currentSource.getSourceDirectory() != null)
					sourceRootPath = currentSource.getSourceDirectory().getFilePath();
				else if (currentSource.getVolume() != null)
					sourceRootPath = currentSource.getSourceVolume().getRoot().getFilePath();
				if (sourceRootPath != null)
					postprocessTo(localBackupSession, sourceRootPath, pauser);		// This will alert the formatter to close out directories
				try
				{
					// On success the loop repeats and the same file is tried again on the new
					// volume.
					advanceToNextVolume(localBackupSession);
				}
				catch (MediaSetExhaustedException e1)
				{
					// An exhausted media set reaches the caller as the original
					// DestinationFullException, which ends the loop.
					throw e;							
				}
				catch (Throwable t)
				{
					localBackupSession.getDefaultLogger().error(new ErrorLogMessage("Caught an unexpected error advancing to the next volume in the set"), t);
					// Any other failure is logged and turned into an InternalError, which stops
					// the backup.
					throw new InternalError("Caught an unexpected error advancing to the next volume in the set");
				}
			}
		}
	}

	/**
	 * Replaces any earlier scanner, so counts from a previous restore are dropped; the returned
	 * queue is the scanner's own, which the later scans fill and mark finished.
	 */
	public FileOperationQueueReader restoreFiles(RestoreDescription filesToRestore, RestoreSession localRestoreSession, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		FileCopyQueue returnQueue;
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("Creating restore scanner"));
		restoreScanner = new RestoreScanner(localRestoreSession.getDefaultLogger(), (BackupServerProgressIndicator)localRestoreSession.getProgress());
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("setting restore description"));
		restoreScanner.setRestoreDescription(filesToRestore);
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("setting source root"));
		// Root for the selected source; the preflight scan later resets it to the session root.
		restoreScanner.setSourceRoot(localRestoreSession.getRootForSource(filesToRestore.getSelectedSource()));
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("getting queue from restore scanner"));
		returnQueue = restoreScanner.getRestoreItems();
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("return new queue"));
		return returnQueue;
				
	}


	/**
	 * Returns null when the whole scan fit in the queue; otherwise returns the point where the
	 * queue filled, after scanning the remainder in scan-only mode.
	 */
	public ScannerRestartInfo preflightScanForRestoreFiles(RestoreSession localRestoreSession, PauseAbort pauser) throws AbortedException, IOException, UserNotFoundException
	{
		localRestoreSession.getDefaultLogger().warn(new WarnLogMessage("Starting restore preflight scan"));
		restoreScanner.setUpdatePreflightScanning(true);
		restoreScanner.setSourceRoot(localRestoreSession.getRoot());
		ScannerRestartInfo restartInfo = null;
		try
		{
			restoreScanner.scan(false, pauser);
			// The queue is marked finished only when everything fit; when it fills, it stays open
			// for scanForRestoreFiles.
			restoreScanner.getRestoreItems().setFinished();
		}
		catch (QueueFullException e)
		{
			restartInfo = e.getPathQueueFullAt();
			restoreScanner.setStartPoint(restartInfo);
			restoreScanner.setScanOnly(true);
			// Scanning resumes at the restart point in scan-only mode, so the rest of the tree is
			// still walked.
			restoreScanner.scan(true, pauser);
		}
		return restartInfo;
	}

	/**
	 * Second pass, used when the preflight filled the queue: it resumes at restartInfo with the
	 * preflight and scan-only flags cleared, then marks the queue finished.
	 */
	public void scanForRestoreFiles(ScannerRestartInfo restartInfo, BackupSession backupSession, PauseAbort pauser) throws AbortedException, IOException, UserNotFoundException
	{
		// A null restart point means the preflight already queued every item, so calling this with
		// null is a caller error.
		if (restartInfo == null)
			throw new IllegalArgumentException("restartInfo must not be null");
		backupSession.getDefaultLogger().warn(new WarnLogMessage("Starting restore scan"));
		restoreScanner.setUpdatePreflightScanning(false);
		restoreScanner.setScanOnly(false);
		restoreScanner.setStartPoint(restartInfo);
		restoreScanner.scan(pauser);
		restoreScanner.getRestoreItems().setFinished();
		backupSession.getDefaultLogger().warn(new WarnLogMessage("Restore scan complete - {0} files scanned, {1} files selected", new Long(restoreScanner.getFilesScanned()), 
				new Long(restoreScanner.getItemsToProcess())));
	}
	
	
	public boolean deleteOldestVersion(LocalBackupSession session, PauserControlleeIF pauser) throws AbortedException, IOException, UserNotFoundException
	{
		// Pruning is left to the format and reports through the session's progress.
		return volumeFormat.deleteOldestVersion(session, pauser, session.getProgress());
		
	}

	public long getBytesToRestore() {
		return restoreScanner.getBytesToProcess();
	}

	public int getObjectsToRestore()
	{
		return (int)restoreScanner.getItemsToProcess();
	}
	
	public void advanceToNextVolume(LocalBackupSession session) throws IOException, MediaSetExhaustedException
	{
		volumeFormat.advanceToNextVolume(session);
	}

	public RestoreFileDescriptor getRootForSource(LocalRestoreSession session, BackupSrc source) throws IOException
	{
		return volumeFormat.getRootForSource(session, source);
	}
	
	public String [] getDeletedFileNames(LocalRestoreSession session, FilePath partialPath) throws IOException
	{
		return volumeFormat.getDeletedFileNames(session, partialPath);
	}
	
	public void loadInventory(RestoreSession session) throws IOException, AbortedException
	{
		volumeFormat.loadInventory(session);
	}

	@Override
	protected boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB) {
		return volumeFormat.metadataDiffers(metaDataA, metaDataB);
	}

	public Date [] getRootDates(BackupSrc source) throws IOException
	{
		Date [] returnRootDates;
		// Only versioned formats have dates; any other format, or none, yields an empty array,
		// never null.
		if (volumeFormat != null && volumeFormat instanceof VersionedLocalFSBackupFormat)
		{
			VersionInfo [] versionInfo = ((VersionedLocalFSBackupFormat)volumeFormat).getAvailableVersions(source);
			returnRootDates = new Date[versionInfo.length];
			for (int curVersionInfoNum = 0; curVersionInfoNum < versionInfo.length; curVersionInfoNum++)
			{
				// Dates keep the order in which getAvailableVersions returned them.
				returnRootDates[curVersionInfoNum] = versionInfo[curVersionInfoNum].getVersionDate();
			}
		}
		else
			returnRootDates = new Date[0];
		return returnRootDates;
	}

	@Override
	public void prepareForBackup(LocalBackupSession session, BackupSrc curSrc, int incrementalLevel, iGeekLogger logger) throws IOException
	{
		volumeFormat.prepareForBackup(session, curSrc, incrementalLevel, logger);
	}

	public void setBackupVersionTimeAndIncrementalLevel(LocalBackupSession session, Date versionTime,
			int incrementalLevel) throws IOException 
	{
		volumeFormat.setVersionTime(session, versionTime, incrementalLevel);
	}

	@Override
	public String[] getSourceNames() 
	{
		return volumeFormat.getSourceNames(destination.getBackupSetUser());
	}

	public BackupSrc[] listSources(LocalRestoreSession localRestoreSession) throws IOException
	{
		return volumeFormat.listSources();
	}

	public VersionInfo[] listVersionsForSource(LocalRestoreSession localRestoreSession, BackupSrc source, FilePath filePath)
			throws IOException 
	{
		// Becomes true only on Windows when no user is being impersonated; the lookup then runs as
		// the backup set's user.
		boolean isWindowsRemote = false;

		// Impersonation status is only checked on Windows
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows) 
		{
			// Not already impersonating a user
			if (SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser()) 
			{
				isWindowsRemote = false;
			}
			else 
			{
				isWindowsRemote = true;
			}
		}

		if (isWindowsRemote) 
		{
			// Security tokens are set before switching user, and the finally below reverts even if
			// a lookup throws.
			SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(source.getBackupSetUser());
			try
			{
				// For the root, versions come back as the format reports them, with no per-path
				// status.
				if (filePath.isRoot()) 
				{
					return volumeFormat.getAvailableVersions(source);
				}

				VersionInfo[] versions = volumeFormat.getAvailableVersions(source);
				VersionInfo[] returnInfo = new VersionInfo[versions.length];
				for(int checkVersionNum = 0; checkVersionNum < versions.length; checkVersionNum++)
				{
					// Each version is rebuilt with its date plus the status of filePath in that
					// version, which takes one format call per version.
					VersionInfo.VersionStatus curStatus = volumeFormat.getVersionStatus(localRestoreSession, source, filePath, versions[checkVersionNum].getVersionDate());
					returnInfo[checkVersionNum] = new VersionInfo(versions[checkVersionNum].getVersionDate(), curStatus);
				}

				return returnInfo;
			}
			finally
			{
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
			}
		}
		else {
			// Same lookup as above, without switching user.
			if (filePath.isRoot()) 
			{
				return volumeFormat.getAvailableVersions(source);
			}

			VersionInfo[] versions = volumeFormat.getAvailableVersions(source);
			VersionInfo[] returnInfo = new VersionInfo[versions.length];
			for(int checkVersionNum = 0; checkVersionNum < versions.length; checkVersionNum++)
			{
				VersionInfo.VersionStatus curStatus = volumeFormat.getVersionStatus(localRestoreSession, source, filePath, versions[checkVersionNum].getVersionDate());
				returnInfo[checkVersionNum] = new VersionInfo(versions[checkVersionNum].getVersionDate(), curStatus);
			}
			
			return returnInfo;
		}
	}
}
