/*
 * Exposes a local file-operation-queue store over RMI by forwarding each call to the wrapped store
 * and wrapping every LocalFileOperationQueue it hands back in a new RemoteFileOperationQueueImpl.
 * Listings, searches, creation and retrieval all follow that forward-then-wrap path. Updates run
 * the other way: the incoming wrapper is unwrapped to its local queue before the store sees it.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueueImpl;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

public class RemoteFileOperationQueueStorageImpl extends IndelibleUnicastRemoteObject implements
        RemoteFileOperationQueueStorage
{

	private static final long serialVersionUID = -8184112755166576361L;
	/**
	 * Backing store that holds the real queues; it is set once in the constructor and used by
	 * every method below.
	 */
	private FileOperationQueueStorage<LocalFileOperationQueue> localStorage;
	public RemoteFileOperationQueueStorageImpl(
			FileOperationQueueStorage<LocalFileOperationQueue> localStorage) throws RemoteException
	{
		// The superclass constructor is the only step here that can raise the declared
		// RemoteException.
		super();
		this.localStorage = localStorage;
	}

	@Override
	public RemoteFileOperationQueue createPersistentQueue() throws IOException,
			RemoteException
	{
		// The cast assumes the backing store creates LocalFileOperationQueue instances; any other
		// FileOperationQueue type fails here with ClassCastException.
		return new RemoteFileOperationQueueImpl((LocalFileOperationQueue)localStorage.createPersistentQueue()); 
	}

	@Override
	public RemoteFileOperationQueue createTemporaryQueue() throws IOException,
			RemoteException
	{
		return new RemoteFileOperationQueueImpl((LocalFileOperationQueue)localStorage.createTemporaryQueue());
	}

	@Override
	public boolean deleteQueue(FileOperationQueueID deleteID)
			throws RemoteException, IOException
	{
		// Deletion goes through the store's generic deleteObject, and its boolean result is passed
		// back unchanged.
		return localStorage.deleteObject(deleteID);
	}

	@Override
	public long getLastChangedTime() throws RemoteException
	{
		return localStorage.getLastChangedTime();
	}

	@Override
	public RemoteFileOperationQueue[] getQueues() throws RemoteException,
			IOException
	{
		ArrayList<LocalFileOperationQueue> queues = localStorage.getObjects();
		// The array is sized from the list, so an empty list gives a zero-length array rather than
		// null.
		RemoteFileOperationQueue [] returnQueues = new RemoteFileOperationQueue[queues.size()];
		// Each local queue gets its own new wrapper, and the order of the store's list is kept.
		for (int curQueueNum = 0; curQueueNum < returnQueues.length; curQueueNum++)
			returnQueues[curQueueNum] = new RemoteFileOperationQueueImpl(queues.get(curQueueNum));
		return returnQueues;
	}

	@Override
	public RemoteFileOperationQueue[] getQueuesForCurrentUser()
			throws RemoteException, IOException
	{
		ArrayList<LocalFileOperationQueue> queues = localStorage.getObjectsForCurrentUser();
		RemoteFileOperationQueue [] returnQueues = new RemoteFileOperationQueue[queues.size()];
		for (int curQueueNum = 0; curQueueNum < returnQueues.length; curQueueNum++)
			returnQueues[curQueueNum] = new RemoteFileOperationQueueImpl(queues.get(curQueueNum));
		return returnQueues;
	}

	@Override
	public RemoteFileOperationQueue retrieveObject(ObjectID id)
			throws RemoteException, IOException
	{
		LocalFileOperationQueue localQueue = localStorage.retrieveObject(id);
		// The retrieved local queue is wrapped as returned, with no check of what the store found
		// for the ID.
		return new RemoteFileOperationQueueImpl(localQueue);
	}

	@Override
	public void updateQueue(RemoteFileOperationQueue queueToUpdate)
			throws RemoteException, IOException
	{
		// Only a RemoteFileOperationQueueImpl can be passed, because the cast is needed to reach
		// its local queue; any other implementation fails with ClassCastException before the store
		// is touched.
		localStorage.updateQueue(((RemoteFileOperationQueueImpl)queueToUpdate).getLocalQueue());
	}

	@Override
	public RemoteFileOperationQueue[] searchForPropertyMatches(
			String propertyName, PropertyMatcher matcher)
			throws RemoteException, IOException
	{
		// The property search results are wrapped one-to-one, the same way as in getQueues.
		ArrayList<LocalFileOperationQueue> queues = localStorage.searchForPropertyMatches(propertyName, matcher);
		RemoteFileOperationQueue [] returnQueues = new RemoteFileOperationQueue[queues.size()];
		for (int curQueueNum = 0; curQueueNum < returnQueues.length; curQueueNum++)
			returnQueues[curQueueNum] = new RemoteFileOperationQueueImpl(queues.get(curQueueNum));
		return returnQueues;
	}

}
