/*
 * Walks a backup source and puts every item the backup session says needs copying into a temporary
 * file-copy queue. A setSource overload must run first, because it sets the root and creates and
 * opens the queue. setBackupSession must also be called before scanning, since handleFile consults
 * the session for each item. In handleFile each item is resolved to a client file, optionally
 * under pathToRoot, checked against the session and added to the queue. When the queue is full,
 * the scanner either blocks until the queue unstalls or throws QueueFullException with restart
 * info for that item, depending on the flag passed to scan. For directories it adds placeholder
 * child entries to the scanned directory instead of recursing, so the tree is expanded one level
 * at a time. The progress getters read the item counter and the queue.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Mount points below the source root are not descended into; a mount point given as the source
 * root is.
 */
public class BackupScanner extends IndelibleScanner
{
    private BackupSrc source;
    private BackupSession backupSession;
    private FileCopyQueue backupItems;
    /**
     * Counts items the session said need backup, including in scan-only mode; setStartPoint resets
     * it to the queue's total.
     */
    private long itemsToBackup;
    private long bytesToBackup;
    /**
     * Set only by the three-argument setSource; when present, items that are not already client
     * files are resolved beneath it.
     */
    private FilePath pathToRoot;
    
    public BackupScanner(iGeekLogger inLogger, BackupServerProgressIndicator inProgress)
    {
        super(inLogger, inProgress);
        itemsToBackup = 0;
        bytesToBackup = 0;
    }

    public FileCopyQueue getBackupItems()
    {
        return backupItems;
    }
    
    public void scan(boolean inWaitForQueueReady, PauseAbort pauser) throws AbortedException, IOException
    {
        // The inherited flag decides what a full queue does: true blocks until the queue unstalls,
        // false throws QueueFullException so the scan can restart later.
        waitForQueueReady = inWaitForQueueReady;
        super.scan(pauser);
    }

    /**
     * Each call replaces backupItems with a new, opened temporary queue; failure to create it is
     * logged and becomes an InternalError.
     */
    public void setSource(BackupSrc newSource)
    {
        source = newSource;
        super.setSourceRoot(source.getBackupSrcRoot());
        try
        {
            backupItems = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
            backupItems.open();
        }
        catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
            throw new InternalError("Could not create temporary file copy queue");
        }
    }
    
    /**
     * A null override root falls back to the source's own root; pathToRoot is left as it was.
     */
    public void setSource(BackupSrc newSource, FileLike overrideSourceRoot)
    {
        source = newSource;
        if (overrideSourceRoot != null)
        {
            super.setSourceRoot(overrideSourceRoot);
        }
        else
        {
            super.setSourceRoot(source.getBackupSrcRoot());
        }
        try
        {
            backupItems = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
            backupItems.open();
        }
        catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
            throw new InternalError("Could not create temporary file copy queue");
        }
    }

    /**
     * Same as the two-argument form, and also records pathToRoot, which handleFile uses to resolve
     * items.
     */
    public void setSource(BackupSrc newSource, FileLike overrideSourceRoot, FilePath pathToRoot)
    {
        source = newSource;
        if (overrideSourceRoot != null)
        {
            super.setSourceRoot(overrideSourceRoot);
        }
        else
        {
            super.setSourceRoot(source.getBackupSrcRoot());
        }
        try
        {
            backupItems = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileCopyQueue();
            backupItems.open();
        }
        catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
            throw new InternalError("Could not create temporary file copy queue");
        }
        this.pathToRoot = pathToRoot;
    }

    
    /**
     * Blocks setting a client-file root directly, so the root and the queue are always set
     * together; the setSource overloads reach the base setter through super.
     */
    public void setSourceRoot(ClientFile newSourceRoot)
    {
        throw new IllegalArgumentException("Need to set a backup source using setSource instead");
    }

    /**
     * Only stores the session; handleFile calls it for every item, so it must be set before
     * scanning starts.
     */
    public void setBackupSession(BackupSession inBackupServer) throws IOException
    {
        backupSession = inBackupServer;
    }
    
    @Override
    public void handleFile(FileLike curFileLike, PauserControlleeIF pauser) throws AbortedException, 
    IOException, QueueFullException
    {
        ClientFile curFile;
        if (curFileLike instanceof ClientFile)
            curFile = (ClientFile)curFileLike;
        else
        {
            try
            {
                // Without pathToRoot the item's own path is resolved as it stands.
                if (pathToRoot == null)
                    curFile = SystemInfo.getSystemInfo().getClientFileForPath(curFileLike.getFilePath());
                else
                {
                    curFile = SystemInfo.getSystemInfo().getClientFileForPath(pathToRoot.getChild(curFileLike.getFilePath()));
                    // The resolved file records pathToRoot as its base.
                    curFile.setBase(pathToRoot);
                }
            }
            catch (IOException e)
            {
                // An item that can't be resolved is skipped: it is not counted, queued or listed.
                return;
            }
        }
        // Only items the session accepts are queued and counted; directories are still listed
        // below even if they themselves are not required.
        if (backupSession.backupRequired(curFile))
        {
            // In scan-only mode the item is counted but never put in the queue.
            if (!scanOnly)
                while (!backupItems.add(curFile))
                {
                    if (!waitForQueueReady)
                        throw new QueueFullException(new ScannerRestartInfo(curFileLike));
                    backupItems.waitForQueueUnstall(pauser);
                }
            // Counted once per accepted item, whether it was queued or not.
            itemsToBackup++;
        }
        if (curFile.isDirectory() && (curFile.equals(source.getBackupSrcRoot()) || 
                !curFile.isMountPoint()))	// Don't backup a volume we're not told to backup but backup a mountpoint that we are told to backup
        {
            // A null listing, for example from an unreadable directory, adds no children.
            String children[] = curFile.list();
            if (children != null)
            {
                for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
                {
                    String curChildName = children[curChildNum];
                    if (curFileLike.getChild(curChildName) == null)			// If the child does exist in the queue, then either scanned before/underway by another thread
                    {
                        // The cast relies on a client file's children also being client files.
                        ClientFile childFile = (ClientFile) curFile.getChild(curChildName);
                        // Children that disappear between listing and this check are skipped.
                        if (childFile.exists())
                        {
                            // A directory child becomes a placeholder directory entry of size 1,
                            // and any other handled child becomes a plain child entry. Both casts
                            // require the scanned item to be a BackupItemDirectory whenever it is
                            // a directory.
                            if (childFile.isDirectory() && shouldHandleDirectory(childFile)
                                    && backupSession.backupRequired(childFile))
                            {
                                ((BackupItemDirectory)curFileLike).createChildDirectory(
                                        curChildName, 1);		// Create a dummy directory so that we don't queue up 
                                // the entire dir structure all at once
                            }
                            else if (shouldHandle(childFile) && backupSession.backupRequired(childFile))
                            {
                                ((BackupItemDirectory)curFileLike).createChild(curChildName, 1);
                            }
                        }
                    }
                }
            }
        }

    }
    
    /**
     * No work is needed before a directory's children are processed.
     */
    @Override
    public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser)
    {
    }

    /**
     * No work is needed after a directory's children are processed.
     */
    @Override
    public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException
    {
    }

    /**
     * A mount point is queued without asking the session; a full queue is handled the same way as
     * in handleFile.
     */
    @Override
    public void handleMountPoint(FileLike curMountPoint, PauserControlleeIF pauser) throws AbortedException,
            IOException
    {
        while (!backupItems.add((ClientFile) curMountPoint))
        {
            if (!waitForQueueReady)
                throw new QueueFullException(new ScannerRestartInfo(curMountPoint));
            backupItems.waitForQueueUnstall(pauser);
        }
    }

    @Override
    public long getBytesToProcess()
    {
        // Reports 0 until the queue has a root, that is, before anything has been added.
        BackupItemDirectory root = backupItems.getRoot();
        if (root == null)
            return 0L;
        
        return bytesToBackup; 
    }

    /**
     * Returns the larger of the scanner's count and the queue's total; for example, 120 counted
     * with 150 in the queue reports 150.
     */
    @Override
    public long getItemsToProcess()
    {
        if (itemsToBackup > backupItems.getTotalObjectsAdded())
            return itemsToBackup;
        return backupItems.getTotalObjectsAdded(); 
    }

    /**
     * Returns the same queue as getBackupItems, typed as a reader for consumers.
     */
    public FileOperationQueueReader getOperationQueue()
    {
        return backupItems;
    }
    
    /**
     * Syncs the counter to what is already queued before the base class restarts from the saved
     * point; setSource must have run first.
     */
    public void setStartPoint(ScannerRestartInfo inRestartInfo)
    {
        itemsToBackup = backupItems.getTotalObjectsAdded();
        super.setStartPoint(inRestartInfo);
    }
}
