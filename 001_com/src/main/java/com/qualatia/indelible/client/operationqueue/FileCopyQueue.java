/*
 * Adds copy operations to a wrapped FileOperationQueue, always on root 0, so callers give only a
 * destination path and whether it is a directory. Each add variant chooses the inherited
 * addDirectory or addFile and returns its result. All add methods are synchronized on this
 * wrapper.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class FileCopyQueue extends OperationQueueWrapperBase
{
    
	public FileCopyQueue(FileOperationQueue baseQueue)
	{
		super(baseQueue);
	}

    public synchronized boolean add(FilePath destPath, FileLike newFile) throws IOException
    {
    	if (newFile.isDirectory())
    	{
    		logger.debug("Adding directory to queue "+newFile.getAbsolutePath());
    		// The FileLike only decides between directory and file and supplies the log text; the
    		// queued path is destPath.
    		return addDirectory(0, destPath, BackupItemOperation.kCopyOperation);
    	}
    	else
    	{
    		logger.debug("Adding file to queue "+newFile.getAbsolutePath());
    		return addFile(0, destPath, BackupItemOperation.kCopyOperation);
    		
    	}
    }

    public synchronized boolean add(FilePath destPath, boolean isDirectory) throws IOException
    {
    	if (isDirectory)
    	{
    		logger.debug("Adding directory to queue "+destPath.toString());
    		return addDirectory(0, destPath, BackupItemOperation.kCopyOperation);
    	}
    	else
    	{
    		logger.debug("Adding file to queue "+destPath.toString());
    		return addFile(0, destPath, BackupItemOperation.kCopyOperation);
    		
    	}
    }

	/**
	 * Queues the file at its backup partial path. Properties are allowed only for files: a
	 * non-null map with a directory raises IllegalArgumentException, while null is accepted for
	 * either.
	 */
	public synchronized boolean add(ClientFile newFile, Map<String, Serializable> properties) throws IOException
	{
    	if (newFile.isDirectory())
    	{
    		if (properties != null)
    			throw new IllegalArgumentException("Can't specify properties for a directory");
    		return addDirectory(0, newFile.getBackupPartialPath(), BackupItemOperation.kCopyOperation);
    	}
    	else
    	{
    		return addFile(0, newFile.getBackupPartialPath(), BackupItemOperation.kCopyOperation, properties);
    	}

	}

	/**
	 * Root 0 is the only root these add methods fill.
	 */
	public BackupItemDirectory getRoot()
	{
		return getRoot(0);
	}
}
