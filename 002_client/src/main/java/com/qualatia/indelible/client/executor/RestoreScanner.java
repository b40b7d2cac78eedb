/*
 * Collects the files to restore into a temporary file copy queue as the inherited directory walk
 * visits them, and hands that queue out as the operation queue to be drained.
 * setRestoreDescription must be called first: it builds the queue, registers a splitFileInfo
 * property when the base queue is local, and excludes the source's info directory. handleFile
 * queues each ordinary file at once but holds back a split file, which scan queues only after the
 * walk and tags with its segment info. When the queue is full and waiting is off, a
 * QueueFullException carries the item to restart from.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.LocalBackupDest;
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
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.indelible.server.SplitFileInfoParseHandler;
import com.qualatia.indelible.server.SplitFileInfoSerializeHandler;
import com.qualatia.util.FileLike;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.NameRule;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RestoreScanner extends IndelibleScanner 
{
    /**
     * Must be set through setRestoreDescription before scan; scan throws if it is still null.
     */
    RestoreDescription description = null;
    /**
     * Created anew on each setRestoreDescription call; getBytesToProcess and getItemsToProcess
     * dereference it, so they also need the description set first.
     */
    FileCopyQueue restoreItems;
    /**
     * A split file seen during the walk, held so it is queued only after the walk ends; null when
     * none is pending.
     */
    MultiVolumeRestoreDescriptor addLast = null;
	/**
	 * Added to the queue's own count in getItemsToProcess; only set by callers, never by the scan.
	 */
	private long startingFilesSelected = 0;
	/**
	 * Reported by getBytesToProcess once the queue has a root; this class never computes it, it is
	 * only set from outside.
	 */
	private long bytesToRestore = 0;
    
	public RestoreScanner(Logger inLogger, BackupServerProgressIndicator inProgress)
	{
		super(inLogger, inProgress);
	}
	
    public void setRestoreDescription(RestoreDescription newDescription)
    {
        description = newDescription;
        try {
			// A new temporary queue is made per description, so a second call replaces the
			// reference to the earlier queue.
			restoreItems = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
        	restoreItems.open();
        	FileOperationQueue baseQueue = restoreItems.getBaseQueue();
        	// Only a local base queue gets the splitFileInfo property with its serialize and parse
        	// handlers, which lets scan store segment info on the held split file.
        	if (baseQueue instanceof LocalFileOperationQueue)
        	{
        		LocalFileOperationQueue localBaseQueue = (LocalFileOperationQueue)baseQueue;
        		localBaseQueue.getInventory().getInventory().addPropertyInfo(new PropertyInfo("splitFileInfo",
        																			 String.class, 
        																			 SplitFileInfoSerializeHandler.class, 
        																			 SplitFileInfoParseHandler.class));
        	}
		} catch (IOException e) 
		{
			// Logged, then rethrown as InternalError because this setter declares no checked
			// exceptions.
			logger.error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
			throw new InternalError("Could not create temporary file copy queue");
		}
        // The cast requires the restore source to be a LocalBackupDest; any other source type
        // fails here with ClassCastException.
        addExcludeRule(new NameRule("/**/"+((LocalBackupDest)description.getRestoreSource()).getInfoDirName()+"/**", true, true));
    }
    

    public FileCopyQueue getRestoreItems() {
        return restoreItems;
    }

	@Override
	public void scan(boolean inWaitForQueueReady, PauseAbort pauser)
			throws AbortedException, IOException {
        if (description == null)
            throw new RuntimeException("restore description not set");
        setExcludeRules(description.getExcludes());
        // Adds the info-directory exclusion again after the description's own excludes are
        // installed, so the walk skips that directory whatever setExcludeRules does to earlier
        // rules.
        addExcludeRule(new NameRule("/**/"+((LocalBackupDest)description.getRestoreSource()).getInfoDirName()+"/**", true, true));
        // Kept in the field so handleFile, called during super.scan, uses the same choice about
        // waiting.
        waitForQueueReady = inWaitForQueueReady;
    	super.scan(pauser);
        // The held split file is queued after the whole walk; the retry loop matches handleFile's,
        // either waiting for room or throwing with this descriptor as the restart point.
        if (addLast != null)
        {
        	MultiVolumeRestoreDescriptor toAddLast = addLast;
        	while((restoreItems.add(toAddLast.getBackupPartialPath(), toAddLast.getLocalFile())) == false)
        	{
        		if (waitForQueueReady == false)
        			throw new QueueFullException(new ScannerRestartInfo(toAddLast));
        		restoreItems.waitForQueueUnstall(pauser);
        	}
        	// The item is fetched by its backup path right after being added so the segment info
        	// can be attached as splitFileInfo; the cast expects a LocalBackupItem back.
        	LocalBackupItem curItem = (LocalBackupItem) restoreItems.getItemByPath(0, toAddLast.getBackupPartialPath(), false, false, false);
        	curItem.setProperty("splitFileInfo", toAddLast.getSegmentInfo());
        	// Cleared only after success; if QueueFullException was thrown above, the split file
        	// stays held.
        	addLast = null;
        }
	}


	@Override
	public void preprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException {
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser)
			throws AbortedException, IOException {
        RestoreFileDescriptor fileDescriptor = (RestoreFileDescriptor)curFile;
        
        // In scan-only mode files are visited but nothing is queued.
        if (scanOnly == false)
        {
            // Only one split file can be held per scan; a second one replaces the first, and the
            // replaced one is logged as skipped.
            if (fileDescriptor instanceof MultiVolumeRestoreDescriptor && ((MultiVolumeRestoreDescriptor)fileDescriptor).isSplitFile())
        	{
        		if (addLast != null)
        		{
        			logger.error("Found multiple split files on a single volume.  Skipping " + addLast.getAbsolutePath());
        		}
            	addLast = (MultiVolumeRestoreDescriptor)fileDescriptor;
        	}
        	else
        	{
        		// add returning false means the queue is full: either wait for it to drain and
        		// retry, or throw with this file as the restart point when waiting is off.
        		while ((restoreItems.add(fileDescriptor.getBackupPartialPath(), fileDescriptor.getLocalFile())) == false)
                {
                	if (waitForQueueReady == false)
            			throw new QueueFullException(new ScannerRestartInfo(curFile));
                	restoreItems.waitForQueueUnstall(pauser);
                }
        	}
        }
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException {
	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser)
			throws AbortedException {
		// TODO - make intelligent decision about handling of mount points on restore
		
	}

	@Override
	public FileOperationQueueReader getOperationQueue() 
	{
		return restoreItems;
	}
	
    @Override
    public long getBytesToProcess()
    {
    	BackupItemDirectory root = restoreItems.getRoot();
    	// Zero until the queue has a root; after that the externally set bytesToRestore is
    	// returned rather than a figure taken from the queue.
    	if (root == null)
    		return 0;	// Haven't scanned yet
        return bytesToRestore;
    }
    
    /**
     * Items the queue has taken so far plus the preselected count; for example 40 added and 10
     * preselected gives 50.
     */
    public long getItemsToProcess()
    {
    	return restoreItems.getTotalObjectsAdded() + startingFilesSelected;
    }

	/**
	 * @return the bytesToRestore
	 */
	public long getBytesToRestore() {
		return bytesToRestore;
	}

	/**
	 * @param bytesToRestore the bytesToRestore to set
	 */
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
	 * Overwrites the filesScanned counter inherited from IndelibleScanner.
	 */
	public void setFilesScanned(long filesScanned)
	{
		this.filesScanned = filesScanned;
	}
}
