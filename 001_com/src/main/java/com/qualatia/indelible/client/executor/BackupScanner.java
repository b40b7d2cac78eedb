/*
 * Walks a backup source, asks the backup session whether each file or directory needs backing up,
 * and adds those that do to a temporary file copy queue, keeping item and byte totals for
 * progress. A setSource overload must run first, since it creates and opens the queue and
 * registers the status and total-length properties that items carry. setBackupSession must also
 * come before scanning, because handleFile consults the session. When the queue refuses an item,
 * the scan either waits for it to unstall or throws QueueFullException with restart info for that
 * item. With expandQueue on, queue directories also get their missing children checked and
 * inserted directly.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.ExcludeIndelibleDirs;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.FileBackupStatusMsgPack;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.msgpack.LongMsgPackSerializer;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class BackupScanner extends IndelibleScanner
{
	private BackupSrc source;
	private BackupSession backupSession;
	/**
	 * Replaced by a fresh temporary queue on every setSource call; selected items are added here.
	 */
	private FileCopyQueue backupItems;
	/**
	 * Count of selected items; setStartPoint reseeds it from the queue's total added count.
	 */
	private long itemsToBackup = 0;
	/**
	 * Sum of totalLength over selected items, reported by getBytesToProcess once the queue has a
	 * root.
	 */
	private long bytesToBackup = 0;
	/**
	 * When set, items that are not ClientFiles are resolved as children of this path, and the
	 * resulting ClientFile gets it as its base.
	 */
	private FilePath pathToRoot;
	/**
	 * Turns on inserting missing children of queue directories in handleFile.
	 */
	private boolean expandQueue = false;
	
	/**
	 * Queue property keys registered by createItemsStorage: status holds a FileBackupStatus, and
	 * totalLength holds a Long byte count for files.
	 */
	public static final String kBackupStatusPropertyName = "status";
	public static final String kBackupFileTotalLengthPropertyName = "totalLength";
		
	public BackupScanner(iGeekLogger inLogger, BackupServerProgressIndicator inProgress)
	{
		super(inLogger, inProgress);
	}

	public FileCopyQueue getBackupItems()
	{
		return backupItems;
	}
	
	/**
	 * Records whether a full queue should block instead of throwing QueueFullException, then
	 * delegates to the inherited scan.
	 */
	public void scan(boolean inWaitForQueueReady, PauseAbort pauser) throws AbortedException, IOException, UserNotFoundException
	{
		waitForQueueReady = inWaitForQueueReady;
		super.scan(pauser);
	}
	
	/**
	 * Sets the backup source to scan and creates a new queue for the items found
	 * @param newSource
	 */
	public void setSource(BackupSrc newSource)
	{
		source = newSource;
		
		// Goes to the superclass directly because this class's setSourceRoot overload always
		// throws.
		super.setSourceRoot(source.getBackupSrcRoot());
		// The previous queue reference is dropped, so each source starts with an empty queue.
		createItemsStorage();
	}

	public void setExpandQueue(boolean expandQueue)
	{
		this.expandQueue = expandQueue;
	}

	/**
	 * Creates and opens a temporary file copy queue and registers the two custom properties on its
	 * local inventory, each with XML and MessagePack handlers. An IOException is logged and turned
	 * into InternalError.
	 */
	private void createItemsStorage() throws InternalError
	{
		try
		{
			backupItems = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
			backupItems.open();
			((LocalFileOperationQueue) backupItems.getBaseQueue()).getInventory().getInventory()
            		.addPropertyInfo(new PropertyInfo(BackupScanner.kBackupStatusPropertyName, FileBackupStatus.class, IntegerSerializeHandler.class, IntegerParseHandler.class, FileBackupStatusMsgPack.class));
            ((LocalFileOperationQueue) backupItems.getBaseQueue()).getInventory().getInventory()
            		.addPropertyInfo(new PropertyInfo(BackupScanner.kBackupFileTotalLengthPropertyName, Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IOException creating temporary file copy queue"), e);
			throw new InternalError("Could not create temporary file copy queue");
		}
		
	}
	/**
	 * A non-null override root replaces the source's own root as the place the scan starts; null
	 * falls back to the source root.
	 */
	public void setSource(BackupSrc newSource, FileLike overrideSourceRoot)
	{
		source = newSource;
		
		if (overrideSourceRoot != null)
			super.setSourceRoot(overrideSourceRoot);
		else
			super.setSourceRoot(source.getBackupSrcRoot());
		createItemsStorage();
	}
	
	public void setSource(BackupSrc newSource, FileLike overrideSourceRoot, FilePath pathToRoot)
	{
		source = newSource;
		
		if (overrideSourceRoot != null)
			super.setSourceRoot(overrideSourceRoot);
		else
			super.setSourceRoot(source.getBackupSrcRoot());
		createItemsStorage();
		// Set after the queue is created; handleFile uses it to map non-ClientFile items onto real
		// paths.
		this.pathToRoot = pathToRoot;
	}

	/**
	 * Rejects setting the root through this overload; callers must use setSource, which also
	 * creates the queue.
	 */
	public void setSourceRoot(ClientFile newSourceRoot)
	{
		throw new IllegalArgumentException("Need to set a backup source using setSource instead");
	}

	/**
	 * Stores the session used for backup decisions and takes its trash can owner as the backup set
	 * owner, which the Windows metadata, listing and mount-point calls receive.
	 */
	public void setBackupSession(BackupSession inBackupServer) throws IOException
	{
		backupSession = inBackupServer;
		setBackupSetOwner(backupSession.getTrashCanOwner());
	}

	/**
	 * Decides whether one scanned item needs backup and, if so, queues it and updates the totals.
	 * When expanding, it then adds qualifying children of a queue directory. Example: with
	 * pathToRoot set and an item path a/b, the file checked is pathToRoot's child a/b, with
	 * pathToRoot as its base.
	 */
	@Override
	public void handleFile(FileLike curFileLike, PauserControlleeIF pauser) throws AbortedException, IOException, QueueFullException
	{
		// Start by creating a ClientFile for whatever we were given 
		ClientFile curFile;
		if (curFileLike instanceof ClientFile)
			curFile = (ClientFile) curFileLike;
		else
		{
			try
			{
				if (pathToRoot == null)
					curFile = SystemInfo.getSystemInfo().getClientFileForPath(curFileLike.getFilePath());
				else
				{
					curFile = SystemInfo.getSystemInfo().getClientFileForPath(pathToRoot.getChild(curFileLike.getFilePath()));
					curFile.setBase(pathToRoot);
				}
			} catch (IOException e)
			{
				// Could not get a ClientFile for the path, so skip it
				return;
			}
			if (!curFile.exists())	// File was deleted out from under us
				return;		// We haven't backed it up yet, so don't bother
		}
		// Determine if we should back it up
		FileBackupStatus backupReason;
		// Windows reads metadata and lists children on behalf of the backup set owner; other
		// systems use the plain calls. Directory listings are filtered by ExcludeIndelibleDirs
		// built from the session destination.
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
		{
			if (curFile.isDirectory())
				backupReason = backupSession.backupRequiredForDirectory(curFile.getFilePath(), curFile.getMetaData(getBackupSetOwner()), curFile.list(getBackupSetOwner(), new ExcludeIndelibleDirs(backupSession.getDestination())));
			else
				backupReason = backupSession.backupRequiredForFile(curFile.getFilePath(), curFile.getMetaData(getBackupSetOwner()));
		}
		else
		{
			if (curFile.isDirectory())
				backupReason = backupSession.backupRequiredForDirectory(curFile.getFilePath(), curFile.getMetaData(), curFile.list(new ExcludeIndelibleDirs(backupSession.getDestination())));
			else
				backupReason = backupSession.backupRequiredForFile(curFile.getFilePath(), curFile.getMetaData());
		}
		
		// Any status other than kNoBackup selects the item. In scan-only mode it is counted and
		// reported but not queued.
		if (backupReason != FileBackupStatus.kNoBackup)
		{
			if (!scanOnly)
			{
				HashMap<String, Serializable> addProperties = null; 
				// Only regular files carry totalLength as a property; other items are added with
				// null properties.
				if (curFile.isFile())
				{
					addProperties = new HashMap<String, Serializable>();
					addProperties.put(kBackupFileTotalLengthPropertyName, new Long(curFile.totalLength()));
				}

				// add returns false while the queue cannot take the item. The loop then either
				// waits for the queue to unstall and retries, or throws with restart info pointing
				// at this item so a later scan can resume there.
				while (!backupItems.add(curFile, addProperties))
				{
					if (!waitForQueueReady)
						throw new QueueFullException(new ScannerRestartInfo(curFileLike));
					backupItems.waitForQueueUnstall(pauser);
				}	
			}
			progress.fileSelected(curFile, backupReason);
			itemsToBackup++;
			// Counted even in scan-only mode, so a 4096-byte file adds 4096 whether or not it was
			// queued.
			bytesToBackup += curFile.totalLength();			
		}
		// Mount points are not expanded unless the item is the source root itself.
		boolean isMount = false;
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
		{
			isMount = curFile.isMountPoint(backupSetOwner);
		}
		else
		{
			isMount = curFile.isMountPoint();
		}
		// Both the queued item and the real file must be directories; curFileLike is then cast to
		// BackupItemDirectory below.
		if (expandQueue && curFileLike.isDirectory() && curFile.isDirectory() && (!isMount || curFile.equals(source.getBackupSrcRoot())))
		{
			String [] children = curFile.list();
			if (children != null)
			{
				for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
				{
					String curChildName = children[curChildNum];
					if (curFileLike.getChild(curChildName) == null)
					{
						// Child is not in the queue yet
						ClientFile childFile = curFile.getChild(curChildName);
						// Children removed between the listing and this check are skipped.
						if (childFile.exists())
						{
							FileBackupStatus status;
							if (childFile.isDirectory() && shouldHandleDirectory(childFile))
							{
								// Children get the same backup check as handleFile and, if
								// selected, a copy entry holding their status. These inserts
								// bypass itemsToBackup, bytesToBackup and progress.fileSelected.
								status = backupSession.backupRequiredForDirectory(childFile.getFilePath(), childFile.getMetaData(), childFile.list(new ExcludeIndelibleDirs(backupSession.getDestination())));
								if (status != FileBackupStatus.kNoBackup)
								{
									BackupItemDirectory newDir = ((BackupItemDirectory)curFileLike).createChildDirectory(curChildName, BackupItemOperation.kCopyOperation);
									newDir.setProperty(BackupScanner.kBackupStatusPropertyName, status);
								}
							}
							else if (shouldHandle(childFile))
							{
								status = backupSession.backupRequiredForFile(childFile.getFilePath(), childFile.getMetaData());
								if (status != FileBackupStatus.kNoBackup)
								{
									BackupItem newChild = ((BackupItemDirectory)curFileLike).createChild(curChildName, BackupItemOperation.kCopyOperation);
									newChild.setProperty(BackupScanner.kBackupStatusPropertyName, status);
									// The file child also records its byte length, like the
									// top-level add does.
									newChild.setProperty(BackupScanner.kBackupFileTotalLengthPropertyName, childFile.totalLength());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * No per-directory setup is needed; all selection happens per item in handleFile.
	 */
	@Override
	public void preprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) 
	{
		
	}

	/**
	 * No per-directory cleanup is needed either.
	 */
	@Override
	public void postprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException 
	{
		
	}

	/**
	 * Queues the mount point itself, with no properties and no backup check, under the same
	 * wait-or-throw rule as handleFile. The item must be a ClientFile because of the cast.
	 */
	@Override
	public void handleMountPoint(FileLike curMountPoint, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
		// Add the mount point itself to the queue
		while (!backupItems.add((ClientFile)curMountPoint, null))
		{
			if (!waitForQueueReady)
				throw new QueueFullException(new ScannerRestartInfo(curMountPoint));
			backupItems.waitForQueueUnstall(pauser);
		}
	}

	/**
	 * Reports zero until the queue has a root; after that, it reports the running byte total.
	 */
	@Override
	public long getBytesToProcess() 
	{
		BackupItemDirectory root = backupItems.getRoot();
		if (root == null)
			return 0;
		return bytesToBackup;
	}

	/**
	 * Returns the larger of the selected count and the queue's total added count. For example, 120
	 * selected and 150 added gives 150.
	 */
	@Override
	public long getItemsToProcess() 
	{
		if (itemsToBackup > backupItems.getTotalObjectsAdded())
			return itemsToBackup;
		else
			return backupItems.getTotalObjectsAdded();
	}

	@Override
	public FileOperationQueueReader getOperationQueue()
	{
		return backupItems;
	}

	/**
	 * Reseeds the selected count from the queue before resuming, so counting continues from what
	 * the queue already holds.
	 */
	@Override
	public void setStartPoint(ScannerRestartInfo inRestartInfo) 
	{
		itemsToBackup = backupItems.getTotalObjectsAdded();
		super.setStartPoint(inRestartInfo);
	}

}
