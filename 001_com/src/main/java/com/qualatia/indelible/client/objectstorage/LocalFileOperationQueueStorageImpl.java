/*
 * The inventory and queue storages must be fully built before this one, because the constructor
 * checks stored queues against them. Creation builds the inventory, then the item queue, then the
 * record, undoing the earlier parts when a later step fails. Deletion removes the record first,
 * then closes the queue and deletes the item queue and inventory. Copy and synchronization queues
 * are wrappers around a stored LocalFileOperationQueue, and updateQueue unwraps them to store the
 * base queue.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.FileQueue;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.OperationQueueWrapperBase;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;

/**
 * The executor's FileOperationQueues. Each is a LocalFileOperationQueue over an inventory kept by
 * the InventoryStorageImpl and an item queue kept by the QueueStorageImpl; temporary queues use
 * temporary ones, which those storages remove when the executor starts again.
 */
public class LocalFileOperationQueueStorageImpl extends ObjectStorageCore implements FileOperationQueueStorage
{
	private static final long serialVersionUID = 2803391436612946043L;
	private InventoryStorageImpl inventoryStorage;
	private QueueStorageImpl queueStorage;

	public LocalFileOperationQueueStorageImpl(ObjectIDFactory inOIDFactory, MonitoredProperties properties,
			InventoryStorageImpl inventoryStorage, QueueStorageImpl queueStorage) throws IOException
	{
		super(inOIDFactory, new File(properties.getProperty("com.qualatia.indelible.client.FileOperationQueueStorageDir")));
		this.inventoryStorage = inventoryStorage;
		this.queueStorage = queueStorage;
		// Runs before any caller can use the storage, so lookups never see a queue whose backing
		// parts are already gone.
		removeOrphanedQueues();
	}

	/**
	 * Removes the stored queues whose inventory or item queue is gone (all temporary ones, once
	 * their storages have cleaned up) and files that are not readable queues.
	 */
	private void removeOrphanedQueues()
	{
		File [] objectFiles = objectStorageDir.listFiles(new ObjectFileFilter());
		// File.listFiles returns null when the directory is missing or cannot be read; the cleanup
		// then does nothing.
		if (objectFiles == null)
			return;
		for (File curFile:objectFiles)
		{
			boolean delete;
			ObjectID curID = null;
			try
			{
				curID = getIDFromFileName(curFile.getName());
				LocalFileOperationQueue curQueue = (LocalFileOperationQueue)retrieveObject(curID);
				// A queue is kept only if both IDs are set and both backing objects can still be
				// retrieved.
				delete = curQueue.getQueueID() == null || curQueue.getInventoryID() == null
					|| queueStorage.retrieveObject(curQueue.getQueueID()) == null
					|| inventoryStorage.retrieveObject(curQueue.getInventoryID()) == null;
			} catch (IllegalArgumentException e)
			{
				// Each of these failures, such as a name that yields no ID, a file that is not a
				// LocalFileOperationQueue, or a read error, marks the file for removal.
				delete = true;
			} catch (ClassCastException e)
			{
				delete = true;
			} catch (IOException e)
			{
				delete = true;
			}
			if (delete)
			{
				logger.error(new ErrorLogMessage("Removing orphaned file operation queue {0}", curFile.getName()));
				// Drops any copy that retrieveObject cached above, so it cannot be handed out
				// after the file is gone.
				if (curID != null)
					cache.remove(curID);
				if (!curFile.delete())
					logger.error(new ErrorLogMessage("Could not delete {0}", curFile.getAbsolutePath()));
			}
		}
	}

	public LocalFileOperationQueue createTemporaryQueue() throws IOException
	{
		return createQueue(true);
	}

	public LocalFileOperationQueue createPersistentQueue() throws IOException
	{
		return createQueue(false);
	}

	/**
	 * The new queue, its inventory and its item queue are open and owned by the calling user.
	 */
	protected synchronized LocalFileOperationQueue createQueue(boolean temporary) throws IOException
	{
		Inventory inventory = temporary ? inventoryStorage.createTemporaryInventory() : inventoryStorage.createPersistentInventory();
		// A null inventory is treated as a failure before anything else is created, so there is
		// nothing to undo.
		if (inventory == null)
			throw new IOException("Could not create the inventory of a new queue");
		FileQueue queue = temporary ? queueStorage.createTemporaryQueue() : queueStorage.createPersistentQueue();
		if (queue == null)
		{
			// Removes the inventory just made, so a failed creation leaves no backing object
			// behind.
			inventoryStorage.deleteObject(inventory.getOID());
			throw new IOException("Could not create the item queue of a new queue");
		}
		LocalFileOperationQueue newQueue;
		try
		{
			newQueue = new LocalFileOperationQueue((FileOperationQueueID)getNewOID(LocalFileOperationQueue.class), inventory, queue);
		} catch (CorruptedFileException e)
		{
			// Both backing objects are deleted before rethrowing, in the reverse order of their
			// creation.
			queueStorage.deleteObject(queue.getOID());
			inventoryStorage.deleteObject(inventory.getOID());
			throw new IOException("New inventory is corrupted", e);
		}
		// The record takes its owner from the item queue, which received it when the item queue
		// was created.
		newQueue.setOwner(queue.getOwner());
		// The record is stored only after both backing parts exist, so every stored queue starts
		// with its inventory and item queue in place.
		createObject(newQueue);
		logger.info(new InfoLogMessage("Created {0} file operation queue {1}", temporary ? "temporary" : "persistent", newQueue.getOID()));
		return newQueue;
	}

	public FileCopyQueue createTemporaryFileCopyQueue() throws IOException
	{
		// Only the inner LocalFileOperationQueue is stored. The wrapper is not, which is why
		// updateQueue has to unwrap it.
		return new FileCopyQueue(createTemporaryQueue());
	}

	public FileCopyQueue createPersistentFileCopyQueue() throws IOException
	{
		return new FileCopyQueue(createPersistentQueue());
	}

	public FileSynchronizationQueue createTemporaryFileSynchronizationQueue() throws IOException
	{
		return new FileSynchronizationQueue(createTemporaryQueue());
	}

	public FileSynchronizationQueue createPersistentFileSynchronizationQueue() throws IOException
	{
		return new FileSynchronizationQueue(createPersistentQueue());
	}

	public boolean deleteQueue(FileOperationQueueID deleteID) throws RemoteException, IOException
	{
		// Same as deleteObject, including the cleanup of the backing inventory and item queue.
		return deleteObject(deleteID);
	}

	@Override
	public synchronized boolean deleteObject(ObjectID deleteID) throws RemoteException, IOException
	{
		LocalFileOperationQueue deleteQueue;
		try
		{
			// The queue is read before its record is deleted, because the backing IDs are only
			// known from it. An unknown ID returns false.
			deleteQueue = (LocalFileOperationQueue)retrieveObject(deleteID);
		} catch (FileNotFoundException e)
		{
			return false;
		}
		// If the record cannot be deleted, the queue is not closed and its backing parts are left
		// untouched.
		if (!super.deleteObject(deleteID))
			return false;
		try
		{
			// Closing is attempted before the backing parts are deleted. A failure is logged, and
			// the deletion still goes ahead.
			deleteQueue.close();
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception closing queue {0}", deleteID), e);
		}
		if (deleteQueue.getQueueID() != null)
			queueStorage.deleteObject(deleteQueue.getQueueID());
		if (deleteQueue.getInventoryID() != null)
			inventoryStorage.deleteObject(deleteQueue.getInventoryID());
		return true;
	}

	public void updateQueue(FileOperationQueue queueToUpdate) throws IOException
	{
		FileOperationQueue baseQueue = queueToUpdate;
		// Unwraps any depth of nesting; for example, a FileCopyQueue around a
		// LocalFileOperationQueue takes one step.
		while (baseQueue instanceof OperationQueueWrapperBase)
			baseQueue = ((OperationQueueWrapperBase)baseQueue).getBaseQueue();
		// Anything that does not unwrap to a LocalFileOperationQueue is rejected before it is
		// stored.
		if (!(baseQueue instanceof LocalFileOperationQueue))
			throw new IllegalArgumentException("Not a queue of this storage: " + queueToUpdate);
		updateObject((LocalFileOperationQueue)baseQueue);
	}
}
