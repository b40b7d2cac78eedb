/*
 * Stores MediaSet objects through ObjectStorageCore, in the directory named by the
 * MediaSetStorageDirName property. updateMediaSet chooses between creating and updating by whether
 * the set already has an OID. The other methods cast or convert what the core's generic retrieve,
 * list and delete calls return.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.oid.MediaSetID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

public class MediaSetStorageImpl extends ObjectStorageCore implements MediaSetStorage {

	private static final long serialVersionUID = 8819717478390071241L;
	
	public MediaSetStorageImpl(ObjectIDFactory inOIDFactory, Properties initProperties) throws RemoteException {
		super(inOIDFactory,
				new File(initProperties.getProperty("com.qualatia.indelible.client.MediaSetStorageDirName")));
		// Passes the same factory to MediaSet through a static setter, so the setting is shared by
		// all MediaSet instances.
		MediaSet.setOIDFactory(inOIDFactory);
	}

	public  MediaSet updateMediaSet(MediaSet updateSet) throws RemoteException, IOException
	{
		boolean create = false;
		try
		{
			// An existing OID must match a stored object, otherwise the update is refused; with no
			// OID, a new ID is assigned and the authenticated caller becomes the owner.
			if (updateSet.getOID() != null)
			{
				if (retrieveObject(updateSet.getOID()) == null)
					throw new FileNotFoundException("No operation set file for "+updateSet.getOID());

			} else
			{
				setObjectID(updateSet);
				updateSet.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
				create = true;
				logger.info(new InfoLogMessage("Creating new operation set {0}", new Serializable[]{updateSet.getOID()}));
			}
		}catch (Throwable t)
		{
			// Any failure in the checks above, including the not-found case, reaches the caller
			// wrapped in a RemoteException.
			logger.error(new ErrorLogMessage("Caught error/exception in updateOperationSet"), t);
			throw new RemoteException("Caught error/exception in updateOperationSet", t);
		}
		// createObject and updateObject run outside the try, so their IOExceptions reach the
		// caller unwrapped.
		if (create)
			createObject(updateSet);
		else
			updateObject(updateSet);
		// Returns the same instance, which for a new set now carries its assigned OID and owner.
		return updateSet;
	}

	public MediaSet retrieveMediaSet(MediaSetID id) throws RemoteException, IOException
	{
		MediaSet returnSet;

		returnSet = (MediaSet) super.retrieveObject(id);
		return returnSet;
	}
	
	public MediaSet [] getMediaSetsForUser() throws RemoteException, IOException
	{
		ArrayList<MediaSet> returnList = getObjectsForCurrentUser();
		// The array is sized to the list, so toArray fills it and returns it directly; an empty
		// list gives an empty array.
		MediaSet[] returnSet = returnList.toArray(new MediaSet[returnList.size()]);
		return returnSet;
	}

	public void deleteMediaSet(MediaSetID deleteID) throws RemoteException,
			IOException {
		super.deleteObject(deleteID);
		
	}
}
