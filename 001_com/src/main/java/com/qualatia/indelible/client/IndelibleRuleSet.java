/*
 * Adds to a rule set an object ID, an owner and a table of serializable named properties. Equality
 * and hashing follow the OID. The property methods and clone lock the object. The log4j logger is
 * not serialized, so it is rebuilt after construction and again after deserialization.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.indelible.oid.IndelibleRuleSetID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.User;
import com.qualatia.util.rules.RuleSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * A named rule set kept in the IndelibleRuleSetStorage, so that several operation sets can share
 * it; they hold it through an IndelibleObjectHandle.
 */
public class IndelibleRuleSet extends RuleSet implements IndelibleObject
{
	static final long serialVersionUID = -2912265178520634529L;
	protected ObjectID oid;
	protected User owner;
	protected transient Logger logger;
	protected Hashtable<String, Serializable> properties;

	public IndelibleRuleSet(IndelibleRuleSetID oid)
	{
		this.oid = oid;
		properties = new Hashtable<String, Serializable>();
		setLogger();
	}

	public ObjectID getOID()
	{
		return oid;
	}

	public User getOwner()
	{
		return owner;
	}

	public void setOwner(User newOwner)
	{
		this.owner = newOwner;
	}

	public void setLogger()
	{
		logger = Logger.getLogger(getClass());
	}

	public synchronized Serializable getProperty(String propertyName)
	{
		return properties.get(propertyName);
	}

	public synchronized void setProperty(String propertyName, Serializable property)
	{
		properties.put(propertyName, property);
	}

	public synchronized void removeProperty(String propertyName)
	{
		properties.remove(propertyName);
	}

	public synchronized String[] listPropertyNames()
	{
		// Returns a new array of the names present at the time of the call; later changes to the
		// table don't alter it.
		return properties.keySet().toArray(new String[properties.size()]);
	}

	/**
	 * Rule sets are equal when their OIDs are; one without an OID equals only itself.
	 */
	public boolean equals(Object checkObject)
	{
		if (this == checkObject)
			return true;
		if (checkObject instanceof IndelibleRuleSet && oid != null)
			return oid.equals(((IndelibleRuleSet)checkObject).oid);
		return false;
	}

	public int hashCode()
	{
		// Without an OID the identity hash is used, matching equals, which then accepts only the
		// same object.
		return oid != null ? oid.hashCode() : System.identityHashCode(this);
	}

	@SuppressWarnings("unchecked")
	public synchronized Object clone()
	{
		IndelibleRuleSet returnSet = (IndelibleRuleSet)super.clone();
		// The clone gets its own table, so adding or removing properties on it leaves this set's
		// table alone; the values themselves are shared.
		returnSet.properties = (Hashtable<String, Serializable>)properties.clone();
		return returnSet;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// A stream that holds no property table leaves the field null, so an empty one is made
		// before use.
		if (properties == null)
			properties = new Hashtable<String, Serializable>();
		setLogger();
	}
}
