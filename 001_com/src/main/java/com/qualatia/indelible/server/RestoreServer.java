/*
 * Server-side restore operations: creating a session and loading its inventory, listing sources,
 * roots, root dates, file versions and deleted names, scanning for what to restore, and running
 * the restore, which returns a FileOperationQueueReader. Many methods take the session they act
 * on, and calls that can be cancelled take a pauser and can end with AbortedException. The scan
 * methods work as a pair.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.util.FilePath;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.util.Date;

public interface RestoreServer
{ 
	public RestoreSession createRestoreSession(LoggerGroup<RestoreLoggerPhases> loggerGroup) throws IOException, AbortedException;
	/**
	 * The result is a reader over file operations rather than a finished restore.
	 */
	public FileOperationQueueReader restoreFiles(RestoreDescription description, RestoreSession session, PauserControlleeIF pauser) throws IOException, AbortedException;
	public void loadInventory(RestoreSession session) throws IOException, AbortedException;
	public Date [] getRootDates(BackupSrc backupSrc) throws IOException;
	/**
	 * Returns the ScannerRestartInfo type that scanForRestoreFiles takes as its first argument.
	 */
	public ScannerRestartInfo preflightScanForRestoreFiles(RestoreSession session, PauseAbort pauser)throws AbortedException, IOException, UserNotFoundException;
	/**
	 * An int count of objects, while the byte total below is a long.
	 */
	public int getObjectsToRestore();
	public long getBytesToRestore();
	public void scanForRestoreFiles(ScannerRestartInfo scannerRestartInfo, BackupSession backupSession, PauseAbort pauser)throws AbortedException, UserNotFoundException, IOException;
	/**
	 * Takes a LocalRestoreSession rather than the RestoreSession used by the methods above.
	 */
	public RestoreFileDescriptor getRootForSource(LocalRestoreSession session, BackupSrc source)
			throws IOException;
	/**
	 * Can be cancelled through the pauser and then ends with AbortedException.
	 */
	public void close(PauserControlleeIF pauser) throws IOException, AbortedException;
	public String[] getDeletedFileNames(LocalRestoreSession localRestoreSession,
			FilePath filePath) throws IOException;
	public BackupSrc[] listSources(LocalRestoreSession localRestoreSession) throws IOException;
	public VersionInfo[] listVersionsForSource(LocalRestoreSession localRestoreSession,
			BackupSrc srcToList, FilePath filePath) throws IOException;
}
