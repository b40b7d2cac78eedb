/*
 * Turns the entries of a restore into a temporary file copy queue as the inherited scan walks
 * them. setRestoreDescription must run first: it builds and opens the queue, registers a
 * split-file property on local queues and excludes the source's info directory. scan refuses to
 * start without a description. Each file handed to handleFile is added by its backup partial path;
 * when the queue is full it either blocks or stops with a restart point, and split files get their
 * segment info attached to the new item. Progress totals mix the queue's own count with figures
 * the caller sets.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.MultiVolumeRestoreDescriptor;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.LocalBackupItem;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.indelible.server.SplitFileInfoParseHandler;
import com.qualatia.indelible.server.SplitFileInfoSerializeHandler;
import com.qualatia.util.FileLike;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.NameRule;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RestoreScanner extends IndelibleScanner {

	RestoreDescription description = null;
	/**
	 * Created in setRestoreDescription and null until then; getBytesToProcess and
	 * getItemsToProcess dereference it, so they need a description set first.
	 */
	FileCopyQueue	restoreItems;
	private long startingFilesSelected = 0;		// Files selected before expanding, this lets us estimate the # of items even though we don't know how many from a directory restore (won't know until we query the archive)
	private long bytesToRestore = 0;
	public RestoreScanner(Logger inLogger, BackupServerProgressIndicatorIF inProgress)
	{
		super(inLogger, inProgress);
	}
	
	public void setRestoreDescription(RestoreDescription newDescription)
	{
		description = newDescription;
		try
		{
			// An IOException while creating or opening the queue is logged and rethrown as an
			// unchecked InternalError, so callers need not declare it.
			restoreItems = (FileCopyQueue) ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
			restoreItems.open();		
			FileOperationQueue baseQueue = restoreItems.getBaseQueue();
			// Only a local queue gets the splitFileInfo property registered with its serialize and
			// parse handlers, which lets handleFile store segment info on queued items.
			if (baseQueue instanceof LocalFileOperationQueue)
			{
				((LocalFileOperationQueue)baseQueue).getInventory().getInventory().addPropertyInfo(new PropertyInfo("splitFileInfo", String.class, SplitFileInfoSerializeHandler.class, SplitFileInfoParseHandler.class, null));
			}
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
			throw new InternalError("Could not create temporary file copy queue");
		}
		if (description.getRestoreSource() instanceof LocalFSBackupDest)
		{
			addExcludeRule(new NameRule(File.separator + "**" + File.separator + ((LocalBackupDest)description.getRestoreSource()).getInfoDirName() + File.separator + "**", true, true));
		}
	}
	
	public FileCopyQueue getRestoreItems() {
		return restoreItems;
	}

	public void scan(boolean inWaitForQueueReady, PauseAbort pauser)
			throws AbortedException, IOException, UserNotFoundException {
		if (description == null)
			throw new RuntimeException("restore description not set");
		// The description's excludes are applied first and the info-directory rule is added after
		// them, so both take part in this scan.
		setExcludeRules(description.getExcludes());
		if (description.getRestoreSource() instanceof LocalFSBackupDest)
			addExcludeRule(new NameRule(File.separator + "**" + File.separator + ((LocalBackupDest)description.getRestoreSource()).getInfoDirName() + File.separator + "**", true, true));
		// Read by handleFile: true makes it wait for room in a full queue, false makes it stop
		// with a restart point.
		waitForQueueReady = inWaitForQueueReady;
		super.scan(pauser);
	}
	
	@Override
	public void preprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException {
		// TODO - do we need to do anything in this case?
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser)
			throws AbortedException, IOException {
		// Every item reaching this scanner must be a RestoreFileDescriptor, or the cast throws
		// ClassCastException.
		RestoreFileDescriptor fileDescriptor = (RestoreFileDescriptor)curFile;
		// With scanOnly set the walk still runs but nothing is queued.
		if (!scanOnly)
		{
			// add returns false while the queue will not take the entry. Each failed try either
			// throws QueueFullException carrying the current file, so the scan can restart there,
			// or waits for the queue to unstall and tries again. The pauser lets a pause or abort
			// interrupt that wait.
			while (! restoreItems.add(fileDescriptor.getBackupPartialPath(), fileDescriptor.isDirectory()))
			{
				if (! waitForQueueReady)
					throw new QueueFullException(new ScannerRestartInfo(curFile));
				restoreItems.waitForQueueUnstall(pauser);
			}
			if (fileDescriptor instanceof MultiVolumeRestoreDescriptor)
			{
				MultiVolumeRestoreDescriptor multiVolumeRestoreDescriptor = (MultiVolumeRestoreDescriptor)fileDescriptor;
				// Only split files need extra data; the item just added is looked up by the same
				// path and its segment info is stored under splitFileInfo.
				if (multiVolumeRestoreDescriptor.isSplitFile())
				{
					LocalBackupItem curItem = (LocalBackupItem) restoreItems.getItemByPath(0, fileDescriptor.getBackupPartialPath(), false, false, false);
					curItem.setProperty("splitFileInfo", multiVolumeRestoreDescriptor.getSegmentInfo());
				}
			}
		}
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException {
		// TODO - do we need to do anything here?		
	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser)
			throws AbortedException {
		// TODO - do we need to support this?
	}

	@Override
	public FileOperationQueueReader getOperationQueue() {
		return restoreItems;
	}

	@Override
	public long getBytesToProcess() {
		// Reports 0 while the queue has no root directory; otherwise it returns the total supplied
		// through setBytesToRestore, not a sum over the queue.
		BackupItemDirectory root = restoreItems.getRoot();
		if (root == null)
			return 0;
		return bytesToRestore;
	}

	/**
	 * For example, 3 files selected up front and 40 entries added so far report 43.
	 */
	@Override
	public long getItemsToProcess() {
		// Includes the initially selected files as an estimate of the total
		return restoreItems.getTotalObjectsAdded() + startingFilesSelected;
	}

	public long getBytesToRestore() {
		return bytesToRestore;
	}

	public void setBytesToRestore(long bytesToRestore) {
		this.bytesToRestore = bytesToRestore;
	}

	public long getStartingFilesSelected() {
		return startingFilesSelected;
	}

	public void setStartingFilesSelected(long itemsToRestore) {
		this.startingFilesSelected = itemsToRestore;
	}

	/**
	 * Overwrites the inherited filesScanned count with a figure from the caller.
	 */
	public void setFilesScanned(long filesScanned) {
		this.filesScanned = filesScanned;
	}
}
