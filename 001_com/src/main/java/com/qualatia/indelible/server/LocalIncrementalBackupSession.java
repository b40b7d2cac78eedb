/*
 * Backup session for incremental backups that keeps its base root and version time in the
 * inherited incrementalInfo and records an inventory root path taken from the destination folder
 * name. After each queue is processed, the new inventory is queued for merging with the last
 * incremental inventory, and getMergeInventoriesIterator exposes the queued merges.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.BackupScanner;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

public class LocalIncrementalBackupSession extends LocalBackupSession {

	private FilePath inventoryRootPath;

	public LocalIncrementalBackupSession(InternalBackupServer server,
			LocalBackupDest destination,
			LoggerGroup<BackupLoggerPhases> loggerGroup) {
		super(server, destination, loggerGroup, null);
	}

	@Override
	public ClientFile getBaseRoot() {
		// The base root comes from incrementalInfo rather than the parent session.
		return incrementalInfo.getIncrementalRoot();
	}

	public Date getVersionTime() {
		return incrementalInfo.getVersionTime();
	}
	
	public void setVersionTime(Date versionTime)
	{
		incrementalInfo.setVersionTime(versionTime);
	}

	@Override
	public void setDestinationFolderName(String destinationFolderName) throws IOException {
		super.setDestinationFolderName(destinationFolderName);
		// Keeps inventoryRootPath in step with the folder name: a name becomes a FilePath, and
		// null clears it.
		if (destinationFolderName != null)
			setInventoryRootPath(FilePath.getFilePath(destinationFolderName));
		else
			setInventoryRootPath(null);
	}

	@Override
	public void processQueue(FileOperationQueueReader list, BackupScanner scanner) throws AbortedException, IOException
	{
		// The merge is queued only after the base class has processed the queue, and it is skipped
		// when no new inventory was produced.
		super.processQueue(list, scanner);
		if (getNewInventory() != null)
		{
			incrementalInfo.queueInventoryToMerge(currentSrc, destination,
								getLastIncrementalInventory(),
								getNewInventory(),
								incrementalLevel);
		}
	}

	public Iterator<InventoryToMerge> getMergeInventoriesIterator()
	{
		return incrementalInfo.getMergeInventoriesIterator();
	}

	public FilePath getInventoryRootPath() {
		return inventoryRootPath;
	}

	public void setInventoryRootPath(FilePath inventoryRootPath) {
		this.inventoryRootPath = inventoryRootPath;
	}

}
