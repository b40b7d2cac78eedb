/*
 * Contract for storing media sets: create or update one, fetch it by ID, list the current user's
 * sets and delete one by ID, with each call able to fail with RemoteException or IOException.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.oid.MediaSetID;

import java.io.IOException;
import java.rmi.RemoteException;

public interface MediaSetStorage extends ObjectStorageIF {
	public MediaSet updateMediaSet(MediaSet updateSet) throws RemoteException, IOException;
	
	public MediaSet retrieveMediaSet(MediaSetID id) throws RemoteException, IOException;

	public MediaSet [] getMediaSetsForUser() throws RemoteException, IOException;

	public void deleteMediaSet(MediaSetID deleteID) throws RemoteException, IOException;

}
