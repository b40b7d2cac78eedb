/*
 * Queues copy, delete and conflict operations against a numbered root through a wrapped
 * FileOperationQueue, with constants naming roots 0 and 1. The three named methods all route
 * through addFile, using the file's backup partial path relative to the chosen root. Directories
 * go to addDirectory and files to the inherited three-argument addFile.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.io.IOException;

public class FileSynchronizationQueue extends OperationQueueWrapperBase
{

    public static final int kPrimaryRoot = 0;
    public static final int kSecondaryRoot = 1;
    
	public FileSynchronizationQueue(FileOperationQueue baseQueue)
	{
		super(baseQueue);
		
	}

	public boolean addFileToCopy(int sourceRootNum, ClientFile addFile) throws IOException
    {
    	
    	return addFile(sourceRootNum, addFile.getBackupPartialPath(), addFile, BackupItemOperation.kCopyOperation);
    }
    
    public boolean addFileToDelete(int sourceRootNum, ClientFile addFile) throws IOException
    {
    	return addFile(sourceRootNum, addFile.getBackupPartialPath(), addFile, BackupItemOperation.kDeleteOperation);
    }
    
    
    public boolean addConflictedFile(int sourceRootNum, ClientFile addFile) throws IOException
    {
    	return addFile(sourceRootNum, addFile.getBackupPartialPath(), addFile, BackupItemOperation.kConflictOperation);
    }

	public boolean addFile(int sourceRootNum, FilePath destPath, FileLike addFile, BackupItemOperation operation) throws IOException {
		if (addFile.isDirectory())
		{
			return addDirectory(sourceRootNum, destPath, operation);	// Remember, the destPath is a relative path here.
		}
		else
			return super.addFile(sourceRootNum, destPath, operation);
	}
    
    
}
