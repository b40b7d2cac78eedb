/*
 * Remote contract for managing RemoteFileOperationQueue objects from another process. It covers
 * creating temporary or persistent queues, deleting by FileOperationQueueID and looking up by
 * ObjectID. Results for all queues, the caller's queues or matcher searches come back as arrays.
 * getLastChangedTime alone declares no IOException.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteFileOperationQueueStorage extends Remote {

	public RemoteFileOperationQueue createTemporaryQueue() throws IOException, RemoteException;

	public RemoteFileOperationQueue createPersistentQueue() throws IOException, RemoteException;

	public boolean deleteQueue(FileOperationQueueID queueID) throws RemoteException, IOException;

	public long getLastChangedTime() throws RemoteException;

	public RemoteFileOperationQueue retrieveObject(ObjectID oid) throws RemoteException, IOException;

	public RemoteFileOperationQueue[] getQueuesForCurrentUser() throws RemoteException, IOException;

	public RemoteFileOperationQueue[] getQueues() throws RemoteException, IOException;

	/**
	 * The matcher travels to the server as a serialized object, which PropertyMatcher's
	 * Serializable supertype allows.
	 */
	public RemoteFileOperationQueue[] searchForPropertyMatches(String valueToMatch, PropertyMatcher matcher) throws RemoteException, IOException;
	
	public void updateQueue(RemoteFileOperationQueue curQueue) throws RemoteException, IOException;
}
