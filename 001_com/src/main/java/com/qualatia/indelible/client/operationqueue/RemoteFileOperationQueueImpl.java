/*
 * Serves a LocalFileOperationQueue over RMI by forwarding each call to it. Calls that return items
 * wrap the local result through RemoteBackupItemImpl.wrap or in a new
 * RemoteBackupItemDirectoryImpl. The client thus receives remote objects while the items
 * themselves stay in this process, and a null result stays null. Plain values such as counts,
 * marks, properties and the owner pass through as returned.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Server-side RMI object over a LocalFileOperationQueue. Each item returned is wrapped in a new
 * remote object.
 */
public class RemoteFileOperationQueueImpl extends IndelibleUnicastRemoteObject implements RemoteFileOperationQueue
{
	private static final long serialVersionUID = 6117815389614307045L;
	/**
	 * Every call goes to this one queue; the remote wrapper keeps no state of its own.
	 */
	private LocalFileOperationQueue localQueue;

	public RemoteFileOperationQueueImpl(LocalFileOperationQueue localQueue) throws RemoteException
	{
		super();
		this.localQueue = localQueue;
	}

	public LocalFileOperationQueue getLocalQueue()
	{
		return localQueue;
	}

	/**
	 * These signatures drop RemoteException from their throws lists, which an implementation may
	 * do; remote failures are raised by the RMI layer on the client side.
	 */
	public boolean addDirectory(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException
	{
		return localQueue.addDirectory(rootNum, destPath, operation);
	}

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException
	{
		return localQueue.addFile(rootNum, destPath, operation);
	}

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation, Map<String, Serializable> propertiesToAdd)
			throws IOException
	{
		return localQueue.addFile(rootNum, destPath, operation, propertiesToAdd);
	}

	public void close() throws IOException
	{
		localQueue.close();
	}

	public long getCacheHits()
	{
		return localQueue.getCacheHits();
	}

	public long getCacheMisses()
	{
		return localQueue.getCacheMisses();
	}

	public long getCurQueueOffset() throws IOException
	{
		return localQueue.getCurQueueOffset();
	}

	public InventoryManager getInventory()
	{
		return localQueue.getInventory();
	}

	public RemoteBackupItem getItemAtQueueOffset(long queueOffset) throws IOException
	{
		// The cast to LocalBackupItem is needed because wrap takes that type, and it requires the
		// local queue to hand back LocalBackupItem objects.
		return RemoteBackupItemImpl.wrap((LocalBackupItem) localQueue.getItemAtQueueOffset(queueOffset));
	}

	public RemoteBackupItem getItemByPath(int rootNum, FilePath filePath, boolean createPath, boolean createDirectory,
			boolean addNewItemsToList) throws IOException
	{
		return RemoteBackupItemImpl.wrap((LocalBackupItem) localQueue.getItemByPath(rootNum, filePath, createPath, createDirectory, addNewItemsToList));
	}

	/**
	 * Waits at most waitTime ms; null if nothing arrived, QueueEmptyException once the queue is
	 * finished and drained.
	 */
	public RemoteBackupItem getNext(long waitTime) throws IOException, QueueEmptyException
	{
		return RemoteBackupItemImpl.wrap(localQueue.getNext(waitTime));
	}

	public int getNumQueuedObjects()
	{
		return localQueue.getNumQueuedObjects();
	}

	public int getNumRoots()
	{
		return localQueue.getNumRoots();
	}

	public ObjectID getOID()
	{
		return localQueue.getOID();
	}

	public User getOwner()
	{
		return localQueue.getOwner();
	}

	public void setOwner(User owner)
	{
		localQueue.setOwner(owner);
	}

	public Serializable getProperty(String propertyName)
	{
		return localQueue.getProperty(propertyName);
	}

	public void setProperty(String propertyName, Serializable propertyValue)
	{
		localQueue.setProperty(propertyName, propertyValue);
	}

	public void removeProperty(String propertyName)
	{
		localQueue.removeProperty(propertyName);
	}

	public String[] listPropertyNames()
	{
		return localQueue.listPropertyNames();
	}

	public RemoteBackupItemDirectory getRoot(int rootNum) throws RemoteException
	{
		// A root number with no root gives null; otherwise the root must be a
		// LocalBackupItemDirectory for the cast.
		BackupItemDirectory root = localQueue.getRoot(rootNum);
		if (root == null)
			return null;
		return new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory) root);
	}

	public RemoteBackupItemDirectory[] getRoots() throws RemoteException
	{
		BackupItemDirectory[] roots = localQueue.getRoots();
		// The result has the same length as the local array, so index still equals root number and
		// empty slots stay null. Example: local roots [r0, null, r2] become [remote r0, null,
		// remote r2].
		RemoteBackupItemDirectory[] returnRoots = new RemoteBackupItemDirectory[roots.length];
		for (int curRootNum = 0; curRootNum < roots.length; curRootNum++)
		{
			if (roots[curRootNum] != null)
				returnRoots[curRootNum] = new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory) roots[curRootNum]);
		}
		return returnRoots;
	}

	public int getStallMark()
	{
		return localQueue.getStallMark();
	}

	public void setStallMark(int stallMark)
	{
		localQueue.setStallMark(stallMark);
	}

	public int getStartMark()
	{
		return localQueue.getStartMark();
	}

	public void setStartMark(int startMark)
	{
		localQueue.setStartMark(startMark);
	}

	public long getTotalItemsInQueue() throws IOException
	{
		return localQueue.getTotalItemsInQueue();
	}

	public long getTotalObjectsAdded()
	{
		return localQueue.getTotalObjectsAdded();
	}

	public boolean isFinished()
	{
		return localQueue.isFinished();
	}

	public void setFinished()
	{
		localQueue.setFinished();
	}

	public boolean isOpen()
	{
		return localQueue.isOpen();
	}

	public void open() throws IOException
	{
		localQueue.open();
	}

	public RemoteBackupItem peekForward(long itemsToSkip) throws IOException
	{
		return RemoteBackupItemImpl.wrap((LocalBackupItem) localQueue.peekForward(itemsToSkip));
	}

	public void waitForQueueUnstall(PauserControlleeIF pauser) throws AbortedException
	{
		// Blocks this RMI call until the local queue returns, so the client waits for the whole
		// time.
		localQueue.waitForQueueUnstall(pauser);
	}

	public void waitForStart(PauserControlleeIF pauser) throws AbortedException
	{
		localQueue.waitForStart(pauser);
	}
}
