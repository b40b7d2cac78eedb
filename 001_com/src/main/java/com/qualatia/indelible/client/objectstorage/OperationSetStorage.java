package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.oid.OperationSetID;

import java.io.IOException;
import java.rmi.RemoteException;

public interface OperationSetStorage extends ObjectStorageIF
{
	/**
	 * Stores or updates operation sets
	 * @param updateSet
	 * @return
	 * @throws RemoteException
	 * @throws IOException
	 */
	
	public OperationSet updateOperationSet(OperationSet updateSet) throws RemoteException, IOException;
	
	/**
	 * Stores an operation set under the given ID
	 * @param destinationID
	 * @param updateSet
	 * @return
	 * @throws RemoteException
	 * @throws IOException
	 */
	
	public OperationSet storeAsID(OperationSetID destinationID, OperationSet updateSet) throws RemoteException, IOException;

	/**
	 * Retrieves an operation set
	 * @param retrieveSet
	 * @return
	 * @throws RemoteException
	 * @throws IOException
	 */
	
	public OperationSet retrieveOperationSet(OperationSetID retrieveSet) throws RemoteException, IOException;
	
	/**
	 * Deletes an operation set
	 * @param deleteSet
	 * @throws RemoteException
	 * @throws IOException
	 */
	
	public void deleteOperationSet(OperationSetID deleteSet) throws RemoteException, IOException;
	
	/**
	 * Returns the time that operation sets were last changed on the server.
	 * @return
	 * @throws RemoteException
	 */
	
	public long getLastChangedTime() throws RemoteException;
	
	/**
	 * Returns information on the operation sets for the currently logged in user
	 * @return
	 * @throws RemoteException
	 * @throws IOException
	 */
	public OperationSetDisplayInfo[] getOperationSetsForUser()throws RemoteException, IOException;

	/**
	 * Duplicates an OperationSet on the server
	 * @param setToDuplicateID
	 * @return
	 * @throws RemoteException
	 * @throws IOException
	 */
	public OperationSet duplicateOperationSet(OperationSetID setToDuplicateID) throws RemoteException, IOException;


}
