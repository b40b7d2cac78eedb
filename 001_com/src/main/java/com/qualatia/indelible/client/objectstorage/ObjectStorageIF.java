package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

public interface ObjectStorageIF<T extends IndelibleObject> extends Remote
{
	public long getLastChangedTime() throws RemoteException;
	public void updateObject(T updateObject) throws RemoteException, IOException;
	public T retrieveObject(ObjectID retrieveID) throws RemoteException, IOException;
	public boolean deleteObject(ObjectID deleteID) throws RemoteException, IOException;

	/**
	 * Returns all of the entities whose owner matches the currently logged on user
	 * @return ArrayList of the matching entities
	 * @throws RemoteException
	 * @throws IOException
	 */
	public ArrayList<T> getObjectsForCurrentUser() throws RemoteException, IOException;

	/**
	 * Returns all stored entities.  Use with discretion.
	 * @return ArrayList containing all of the entities
	 * @throws RemoteException
	 * @throws IOException
	 */
	public ArrayList<T> getObjects() throws RemoteException, IOException;

	/**
	 * Returns all of the entities whose propertyName is matched by searchForValue
	 * @param propertyName
	 * @param searchForValue
	 * @return ArrayList containing the matching entities
	 * @throws RemoteException
	 * @throws IOException
	 */
	public ArrayList<T> searchForPropertyMatches(String propertyName, PropertyMatcher searchForValue) throws RemoteException, IOException;
}
