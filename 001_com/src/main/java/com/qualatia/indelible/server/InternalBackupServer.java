package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Server side of a backup. LocalBackupSession forwards its work here and passes itself as the
 * first argument, so one server can tell its sessions apart.
 */
public interface InternalBackupServer
{
	public void setManager(BackupServerManagerImpl manager);
	/**
	 * Gets the current status of the backup server.
	 */
	public EngineStatus getStatusForBackingUp();


	/**
	 * LocalBackupSession calls this only after it has stored the source and incremental level and
	 * reset its error count to zero, so those values are already current on the session.
	 */
	public void prepareForBackup(LocalBackupSession backupSession, BackupSrc currentSrc, int incrementalLevel, iGeekLogger logger)
			throws IOException, AbortedException;


	/**
	 * Check to see if the current iteration should force a new baseline
	 * @param currentSrc
	 * @param currentDestination
	 * @param logger
	 * @throws IOException 
	 */
	public boolean shouldForceNewBaseline(LocalBackupSession backupSession, BackupSrc currentSrc,
			BackupDest currentDestination, iGeekLogger logger) throws IOException;

	/**
	 * Check to see if a category backup is required for this directory
	 * @param pathToCheck The path to check
	 * @param checkMD The current metadata for the directory
	 * @throws IOException 
	 */
	public FileBackupStatus backupRequiredForDirectory(LocalBackupSession backupSession, FilePath pathToCheck,
			ClientFileMetaData checkMD, String[] sourceList) throws IOException;

	/**
	 * Check to see if a category backup is required for this file
	 * @param pathToCheck The path to check
	 * @param checkMD The current metadata for the file
	 * @throws IOException 
	 */
	public FileBackupStatus backupRequiredForFile(LocalBackupSession backupSession, FilePath pathToCheck,
			ClientFileMetaData checkMD) throws IOException;
	
	/**
	 * Back the file up to the server
	 * @param sourceFilePackage File source package to backup
	 * @throws AbortedException 
	 * @throws IOException 
	 * @throws RemoteException 
	 */
	public void backupFile(LocalBackupSession backupSession, FilePackage sourceFilePackage,
			PauserControlleeIF pauser, FileBackupStatus status) throws IOException, AbortedException, RemoteException;
	
	/**
	 * Backup a directory to the server
	 * @param sourcePath
	 * @param sourceList
	 * @param pauser
	 * @param progressIndicator
	 * @throws AbortedException 
	 * @throws IOException 
	 */
	public void backupDirectory(LocalBackupSession backupSession, FilePath sourcePath, String[] sourceList, ClientFileMetaData sourceMD,
			boolean isMountPoint, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progressIndicator, FileBackupStatus status) throws IOException, AbortedException;
	
	/**
	 * Called when we are done with a directory, but are outside of its scope.
	 * This can be used to do directory level resource releases that are not specific to premature termination
	 * @param directoryToPostProcess
	 * @param pauser
	 * @throws AbortedException 
	 * @throws IOException 
	 */
	public void postProcessDirectory(LocalBackupSession backupSession, FilePath directoryToPostProcess,
			ClientFileMetaData sourceMD, PauserControlleeIF pauser) throws AbortedException, IOException;
	
	/**
	 * Delete the oldest backup on the server.
	 * @param pauser so this can be paused or aborted
	 * @throws AbortedException 
	 * @throws IOException 
	 * @throws UserNotFoundException 
	 */
	public boolean deleteOldestVersion(LocalBackupSession backupSession, PauserControlleeIF pauser) throws AbortedException, IOException, UserNotFoundException;
	
	/**
	 * This is called when all backup sets in an operation set have been processed
	 * @throws IOException 
	 * @throws AbortedException 
	 */
	public void finalizeSource(LocalBackupSession backupSession) throws IOException, AbortedException;
	/**
	 * This is called when all source sets are done
	 * @throws IOException 
	 * @throws AbortedException 
	 * @throws KeysDontMatchException 
	 */
	public void finalizeSession(LocalBackupSession backupSession, boolean discard, iGeekLogger logger,
			PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException;

	/**
	 * Always called after finalizeSession when a session is discarded. When a session finalizes
	 * normally, it is called only if finalizeSession returned without throwing.
	 */
	public void close(PauserControlleeIF pauser) throws IOException, AbortedException;
	
	/**
	 * Receives the pauser held by the session, so a pause or abort set on the session reaches this
	 * step.
	 */
	public void prepareToWriteFiles(LocalBackupSession backupSession, PauserControlleeIF pauser)
			throws IOException, AbortedException;
	
	/**
	 * Takes both values in one call so that the version time and the incremental level it belongs
	 * to are set together.
	 */
	public void setBackupVersionTimeAndIncrementalLevel(LocalBackupSession backupSession, Date date, int incrementalLevel) throws IOException;
	public boolean isVersioned();
	public String[] getSourceNames();
}
