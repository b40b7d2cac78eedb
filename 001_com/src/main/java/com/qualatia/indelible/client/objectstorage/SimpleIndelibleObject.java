/*
 * Base serializable implementation of IndelibleObject that holds an object ID, an owner and a
 * table of named Serializable properties guarded by the object's monitor. Identity rests on the
 * ID: equals and hashCode compare OIDs when both sides have one. The logger is transient and is
 * rebuilt by readObject after deserialization. clone gives a shallow copy that shares the property
 * table.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * A simple class that provides some common support for supporting indelible objects.
 */
public class SimpleIndelibleObject implements Serializable, IndelibleObject, Cloneable
{
	static final long serialVersionUID = -5427994996940448192L;
	protected ObjectID oid;
	protected User owner;
	protected transient Logger logger;
	protected Hashtable<String,Serializable>properties;

	public SimpleIndelibleObject()
	{
		properties = new Hashtable<String,Serializable>();
	}
	
	public ObjectID getOID()
	{
		return oid;
	}

	/**
	 * Package-private, so only code in this package can assign the ID.
	 */
	void setOID(ObjectID newOID)
	{
		this.oid = newOID;
	}
	
	public boolean equals(Object checkObject)
	{
		// Equality needs both sides to be SimpleIndelibleObjects with non-null OIDs; in every
		// other case the result is false.
		if (checkObject instanceof SimpleIndelibleObject && oid != null && ((SimpleIndelibleObject)checkObject).oid != null)
			return oid.equals(((SimpleIndelibleObject)checkObject).oid);
		return false;
	}
	
	public int hashCode()
	{
		// Matches equals: objects with an OID hash on it, the rest fall back to identity.
		if (oid != null)
			return oid.hashCode();
		return super.hashCode();
	}
	
	public void setOwner(User newOwner)
	{
		this.owner = newOwner;
	}

	public User getOwner()
	{
		return owner;
	}
	
	public void setLogger()
	{
		logger = Logger.getLogger(getClass());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The transient logger comes back null from deserialization, so it is recreated here
		// before the default fields are read.
		setLogger();
		in.defaultReadObject();
	}

	public Object clone()
	{
		try
		{
			// Object.clone copies fields by reference, so the copy shares the properties Hashtable
			// and the owner with the original.
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized Serializable getProperty(String propertyName)
	{
		if (properties == null)
			return null;
		return properties.get(propertyName);
	}

	public synchronized void setProperty(String propertyName, Serializable property)
	{
		if (properties == null)
			properties = new Hashtable<String,Serializable>();
		properties.put(propertyName, property);
	}

	public synchronized void removeProperty(String propertyName)
	{
		if (properties != null)
			properties.remove(propertyName);
	}

	public synchronized String [] listPropertyNames()
	{
		return properties.keySet().toArray(new String[]{});
	}

}
