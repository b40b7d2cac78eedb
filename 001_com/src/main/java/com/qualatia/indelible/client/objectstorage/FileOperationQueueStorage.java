package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.oid.FileOperationQueueID;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * Storage of FileOperationQueues. Temporary queues do not outlive the executor; persistent ones
 * do until they are deleted.
 */
public interface FileOperationQueueStorage<T extends FileOperationQueue> extends ObjectStorageIF<T>
{
	public FileOperationQueue createTemporaryQueue() throws IOException;

	public FileOperationQueue createPersistentQueue() throws IOException;

	public FileCopyQueue createTemporaryFileCopyQueue() throws IOException;

	public FileCopyQueue createPersistentFileCopyQueue() throws IOException;

	public FileSynchronizationQueue createTemporaryFileSynchronizationQueue() throws IOException;

	public FileSynchronizationQueue createPersistentFileSynchronizationQueue() throws IOException;

	/**
	 * Deletes the queue and its backing inventory and item queue.
	 */
	public boolean deleteQueue(FileOperationQueueID deleteID) throws RemoteException, IOException;

	/**
	 * Stores the state and properties of a queue of this storage, or of a wrapper around one.
	 */
	public void updateQueue(FileOperationQueue queueToUpdate) throws IOException;
}
