package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.QueueID;
import com.qualatia.util.User;

import java.io.Serializable;

/**
 * An object kept by an ObjectStorage: identified by its ObjectID, owned by a user and carrying
 * named properties that can be searched for.
 */
public interface IndelibleObject extends Serializable
{
	public ObjectID getOID();

	public User getOwner();

	public void setOwner(User newOwner);

	/**
	 * Restores the transient logger; called after the object is read back.
	 */
	public void setLogger();

	public Serializable getProperty(String propertyName);

	public void setProperty(String propertyName, Serializable property);

	public String[] listPropertyNames();

	/**
	 * Writes changes held outside the stored object to its backing files. Objects that are stored
	 * whole have nothing to write.
	 */
	public default void commit()
	{
	}

	/**
	 * The queue that holds this object's items, null if it has none.
	 */
	public default QueueID getQueueID()
	{
		return null;
	}

	/**
	 * The inventory that holds this object's items, null if it has none.
	 */
	public default InventoryID getInventoryID()
	{
		return null;
	}
}
