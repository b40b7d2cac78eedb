/*
 * Base for file-system scanners that can report preflight progress while traversing: each file the
 * traversal checks can raise a counter and post a progress update before the usual handling
 * decision. Subclasses supply the operation queue and the totals of bytes and items to process.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.util.FSTraverser;
import com.qualatia.util.FileLike;
import com.qualatia.util.User;

import org.apache.log4j.Logger;

public abstract class IndelibleScanner extends FSTraverser
{
	public IndelibleScanner(Logger inLogger, BackupServerProgressIndicatorIF inProgress)
	{
		super(inLogger);
		progress = inProgress;
	}

	public abstract FileOperationQueueReader getOperationQueue();
	
	protected boolean scanOnly = false;
	protected BackupServerProgressIndicatorIF progress;
	protected long filesScanned = 0;
	protected boolean updatePreflightScanning = false;
	protected User backupSetOwner;

	public void setBackupSetOwner(User owner)
	{
		backupSetOwner = owner;
	}
	
	public User getBackupSetOwner()
	{
		return backupSetOwner;
	}
	
	public void setScanOnly(boolean inScanOnly)
	{
		scanOnly = inScanOnly;
	}
	
	public void setUpdatePreflightScanning(boolean updatePreflightScanning)
	{
		this.updatePreflightScanning = updatePreflightScanning;
	}

    public abstract long getBytesToProcess();
    
    public abstract long getItemsToProcess();
    
    protected boolean waitForQueueReady = true;
    
	@Override
	protected boolean shouldHandle(FileLike checkFile) 
	{
		// filesScanned counts every file offered here, whether or not it is then handled, and only
		// while preflight updates are on.
		if (updatePreflightScanning)
		{
			filesScanned++;
			progress.updatePreflightProgress(checkFile, filesScanned, getItemsToProcess(), getBytesToProcess());
		}
		return super.shouldHandle(checkFile);
	}
	
	public long getFilesScanned()
	{
		return filesScanned;
	}
}
