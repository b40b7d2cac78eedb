/*
 * Adapts an RMI RemoteFileOperationQueueStorage to the local FileOperationQueueStorage interface
 * by wrapping each RemoteFileOperationQueue that comes back in a RemoteFileOperationQueueProxy.
 * Persistent queues and createTemporaryQueue go to the remote store. The temporary FileCopyQueue
 * and FileSynchronizationQueue factories build on a fresh in-memory LocalFileOperationQueue and
 * make no remote call. Updates must go through updateQueue, which unwraps the proxy, because
 * updateObject refuses.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueueProxy;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

public class RemoteFileOperationQueueStorageProxy implements FileOperationQueueStorage<RemoteFileOperationQueueProxy> {
	/**
	 * This is the remote store reference, which RemoteObjectStorage obtains from ExecutorControl;
	 * every remote-backed method forwards to it.
	 */
	private RemoteFileOperationQueueStorage remoteStorage;
	
	public RemoteFileOperationQueueStorageProxy(
			RemoteFileOperationQueueStorage remoteStorage) {
		super();
		this.remoteStorage = remoteStorage;
	}

	@Override
	public FileOperationQueue createPersistentQueue() throws IOException {
		return new RemoteFileOperationQueueProxy(remoteStorage.createPersistentQueue());
	}

	@Override
	public FileOperationQueue createTemporaryQueue() throws IOException {
		return new RemoteFileOperationQueueProxy(remoteStorage.createTemporaryQueue());
	}

	@Override
	public boolean deleteQueue(FileOperationQueueID deleteID)
			throws RemoteException, IOException {
		// A scratch queue kept in memory here has no ID and nothing stored
		if (deleteID == null)
			return true;
		return remoteStorage.deleteQueue(deleteID);
	}
	
	@Override
	public boolean deleteObject(ObjectID deleteID)
			throws RemoteException, IOException
	{
		// The cast limits deleteObject to FileOperationQueueID values, or null, which deleteQueue
		// treats as nothing to delete; any other ObjectID type fails with ClassCastException.
		return deleteQueue((FileOperationQueueID)deleteID);
	}

	@Override
	public long getLastChangedTime() throws RemoteException {
		return remoteStorage.getLastChangedTime();
	}

	@Override
	public ArrayList<RemoteFileOperationQueueProxy> getObjects() throws RemoteException,
			IOException {
		RemoteFileOperationQueue [] remoteQueues = remoteStorage.getQueues();
		ArrayList<RemoteFileOperationQueueProxy> returnList = new ArrayList<RemoteFileOperationQueueProxy>();
		// The order of the remote array is kept. This list starts at default capacity while the
		// other listings presize it, with the same contents either way.
		for (int curQueueNum = 0; curQueueNum < remoteQueues.length; curQueueNum++)
			returnList.add(new RemoteFileOperationQueueProxy(remoteQueues[curQueueNum]));
		
		return returnList;
	}

	@Override
	public ArrayList<RemoteFileOperationQueueProxy> getObjectsForCurrentUser() throws RemoteException,
			IOException
	{
		RemoteFileOperationQueue [] remoteQueues = remoteStorage.getQueuesForCurrentUser();
		ArrayList<RemoteFileOperationQueueProxy> returnList = new ArrayList<RemoteFileOperationQueueProxy>(remoteQueues.length);
		for (RemoteFileOperationQueue curQueue:remoteQueues)
			returnList.add(new RemoteFileOperationQueueProxy(curQueue));
		return returnList;
	}

	@Override
	public RemoteFileOperationQueueProxy retrieveObject(ObjectID id) throws RemoteException, IOException {
		RemoteFileOperationQueue remoteQueue = remoteStorage.retrieveObject(id); 
		RemoteFileOperationQueueProxy returnObject = new RemoteFileOperationQueueProxy(remoteQueue);
		return returnObject;
	}

	@Override
	public void updateObject(RemoteFileOperationQueueProxy newInfo) throws RemoteException,
			IOException
	{
		// This throws on every call, so code that holds this object as a generic
		// FileOperationQueueStorage must not rely on updateObject.
		throw new UnsupportedOperationException("Use updateQueue instead");
	}

	public FileCopyQueue createPersistentFileCopyQueue() throws IOException
	{
		// The queue is created remotely before it is wrapped, so a failure in the remote call
		// leaves no FileCopyQueue behind.
		return new FileCopyQueue(createPersistentQueue());
	}

	public FileSynchronizationQueue createPersistentFileSynchronizationQueue() throws IOException
	{
		return new FileSynchronizationQueue(createPersistentQueue());
	}

	/**
	 * A scan's scratch queue stays in this process (a subprocess engine's), kept in memory, as the scanners that
	 * fill it take a local queue.
	 */
	public FileCopyQueue createTemporaryFileCopyQueue() throws IOException
	{
		return new FileCopyQueue(new LocalFileOperationQueue());
	}

	public FileSynchronizationQueue createTemporaryFileSynchronizationQueue() throws IOException
	{
		// Uses the same in-memory arrangement as createTemporaryFileCopyQueue, so nothing about
		// this queue is created on the remote store.
		return new FileSynchronizationQueue(new LocalFileOperationQueue());
	}

	@Override
	public ArrayList<RemoteFileOperationQueueProxy> searchForPropertyMatches(String propertyName,
			PropertyMatcher matcher) throws RemoteException, IOException
	{
		RemoteFileOperationQueue[] remoteQueues = remoteStorage.searchForPropertyMatches(propertyName, matcher);
		ArrayList<RemoteFileOperationQueueProxy> returnList = new ArrayList<RemoteFileOperationQueueProxy>(remoteQueues.length);
		for (RemoteFileOperationQueue curQueue:remoteQueues)
			returnList.add(new RemoteFileOperationQueueProxy(curQueue));
		return returnList;
	}

	public void updateQueue(FileOperationQueue queueToUpdate) throws IOException 
	{
		// Only a RemoteFileOperationQueueProxy can be passed; any other FileOperationQueue fails
		// this cast before any remote call is made.
		RemoteFileOperationQueueProxy remoteQueueProxy = (RemoteFileOperationQueueProxy) queueToUpdate;
		RemoteFileOperationQueue remoteQueue = remoteQueueProxy.getQueue();
		// The inner remote queue reference is what gets sent, not the proxy wrapping it.
		remoteStorage.updateQueue(remoteQueue);
	}

}
