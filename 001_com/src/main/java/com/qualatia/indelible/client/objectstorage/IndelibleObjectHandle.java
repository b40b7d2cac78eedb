/*
 * The ID is filled in lazily from the kept object, so a handle made for an object that does not
 * yet have an ID picks the ID up once it is assigned. Equality and hashing go by ID, and two
 * ID-less handles are equal only when they hold the very same object. getOID and writeObject are
 * synchronized on the handle, and getObject locks it only while it reads the kept object.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A reference to a stored object by its ObjectID. getObject fetches the current copy from the
 * storage ObjectStorage has for the ID. An object handed to the constructor is kept for when
 * there is no such storage; it is serialized with the handle only while it has no ID.
 */
public class IndelibleObjectHandle<T extends IndelibleObject> implements Serializable
{
	private static final long serialVersionUID = 2376604427946402735L;
	private ObjectID oid;
	private transient T object;

	public IndelibleObjectHandle(ObjectID oid)
	{
		// Rejecting null here means a handle built from an ID always has one, and getOID never has
		// to fall back to an object.
		if (oid == null)
			throw new IllegalArgumentException("Can't make a handle for a null ID");
		this.oid = oid;
	}

	public IndelibleObjectHandle(T object)
	{
		if (object == null)
			throw new IllegalArgumentException("Can't make a handle for a null object");
		this.object = object;
		this.oid = object.getOID();
	}

	public synchronized ObjectID getOID()
	{
		// An object may receive its ID after the handle was made, so the ID is copied the first
		// time it becomes available and kept from then on.
		if (oid == null && object != null)
			oid = object.getOID();
		return oid;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws RemoteException, IOException
	{
		ObjectID objectID = getOID();
		// Without an ID there is no storage to ask, so only the kept object can answer.
		ObjectStorageIF<?> storage = objectID != null ? ObjectStorage.getStorageForID(objectID) : null;
		if (storage != null)
		{
			// Unchecked cast: the storage is chosen by ID, and the cast assumes it holds objects
			// of type T.
			T storedObject = (T)storage.retrieveObject(objectID);
			if (storedObject != null)
				return storedObject;
		}
		// A kept object is returned only when no storage yielded a copy. A handle built from an ID
		// alone has none and fails with IOException.
		synchronized (this)
		{
			if (object == null)
				throw new IOException("No storage holds object " + objectID);
			return object;
		}
	}

	public boolean equals(Object checkObject)
	{
		if (this == checkObject)
			return true;
		if (!(checkObject instanceof IndelibleObjectHandle))
			return false;
		IndelibleObjectHandle<?> checkHandle = (IndelibleObjectHandle<?>)checkObject;
		ObjectID myID = getOID();
		ObjectID checkID = checkHandle.getOID();
		if (myID != null && checkID != null)
			return myID.equals(checkID);
		// Two ID-less handles match only when they hold the same object instance; one with an ID
		// never equals one without.
		return myID == null && checkID == null && object != null && object == checkHandle.object;
	}

	public int hashCode()
	{
		ObjectID myID = getOID();
		// ID-less handles all hash to 0. Once an ID is assigned, the hash becomes the ID's hash.
		return myID != null ? myID.hashCode() : 0;
	}

	public String toString()
	{
		return "IndelibleObjectHandle(" + getOID() + ")";
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		// Refreshes oid from the object first, so an ID assigned since construction is written and
		// the object itself is left out.
		getOID();
		out.defaultWriteObject();
		// The object is written only while there is still no ID, so the receiver has something to
		// return from getObject. Otherwise null is written.
		out.writeObject(oid == null ? object : null);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Reads the slot that writeObject always fills, object or null, in the same order it was
		// written.
		object = (T)in.readObject();
	}
}
