/*
 * Holds backup items in memory, keyed by long ID, together with three parallel lists indexed by
 * root number: root item IDs, root info strings and absolute flags. It serves as the backing store
 * behind an InventoryManager: handleMiss and handleBulkMiss answer cache misses, and storeObject
 * assigns new IDs. Most data methods require open(); close only clears the flag, so contents
 * survive a close and reopen. Owner, OID and per-object properties are stubs.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.CorruptedFileException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This is a simple in-memory implementation of the inventory for the case where there is enough memory to keep a backup process running
 * w/o having to cache things on disk.
 *
 */
public class MemoryInventory implements Inventory 
{
	private Hashtable<Long, LocalBackupItem>objectStore;
	private ArrayList<Long>roots;
    private ArrayList<String> rootInfo;
	private ArrayList<Boolean>absoluteRoot;
	/**
	 * Highest ID stored so far; new IDs are allocated as ++lastKey.
	 */
	private long lastKey = 0;
	private InventoryManager parent;
	private Hashtable<String, PropertyInfo> propertyInfo;
	private boolean open;
	
	public MemoryInventory()
	{
		roots = new ArrayList<Long>();
		rootInfo = new ArrayList<String>();
		absoluteRoot = new ArrayList<Boolean>();
		this.objectStore = new Hashtable<Long, LocalBackupItem>();
		this.propertyInfo = new Hashtable<String, PropertyInfo>();
		open = false;
	}
	
	public InventoryManager getParent()
	{
		return parent;
	}

	public void setParent(InventoryManager inParent)
	{
		parent = inParent;
	}

	public int getNumRoots()
	{
		return roots.size();
	}

	/**
	 * Root numbers beyond the list yield 0 rather than an exception.
	 */
	public long getRoot(int rootNum) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		if (rootNum < roots.size())
			return roots.get(rootNum).longValue();
		else
			return 0;
	}

	/**
	 * Replaces an existing root or inserts a new one, resetting its info to "" and its flag to
	 * absolute. ArrayList.add throws IndexOutOfBoundsException when rootNum exceeds the size, so
	 * new roots must be added in order 0, 1, 2.
	 */
	public void setRoot(int rootNum, long root) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		if (rootNum < roots.size())
		{
			
			roots.set(rootNum, new Long(root));
			rootInfo.set(rootNum, "");
			absoluteRoot.set(rootNum, Boolean.TRUE);
		}
		else
		{
			roots.add(rootNum, new Long(root));
			rootInfo.add(rootNum, "");
			absoluteRoot.add(rootNum, Boolean.TRUE);
		}
	}

	/**
	 * Returns null for an unknown key. A closed store raises InternalError because the signature
	 * declares no IOException.
	 */
	public LocalBackupItem handleMiss(Long key)
	{
		if (!open)
			throw new InternalError("Not open");
		return objectStore.get(key);
	}

	/**
	 * Null keys are skipped; unknown keys are put with a null value.
	 */
	public void handleBulkMiss(
			HashMap<Long, LocalBackupItem> retrievedObjects, Long[] keys) 
	{
		if (!open)
			throw new InternalError("Not open");
		for (int curKeyNum = 0; curKeyNum < keys.length; curKeyNum++)
		{
			if (keys[curKeyNum] != null)
				retrievedObjects.put(keys[curKeyNum], handleMiss(keys[curKeyNum]));
		}
	}

	/**
	 * A negative ID means unassigned: with lastKey 7, an item with ID -1 becomes 8. An item
	 * arriving with ID 20 is stored under 20 and lastKey rises to 20, so later allocations do not
	 * collide; reusing an ID replaces the stored item.
	 */
	public Long storeObject(LocalBackupItem returnItem)
	{
		if (!open)
			throw new InternalError("Not open");
		long id = returnItem.getIDObject().longValue();
		if (id < 0)
		{
			id = ++lastKey;
			returnItem.setObjectID(id);
		}
		objectStore.put(id, returnItem);
		long curLongKey = returnItem.getIDObject().longValue();
		if (curLongKey > lastKey)
			lastKey = curLongKey;
		return id;
	}

	public synchronized void removeObject(Long key)
	{
		if (!open)
			throw new InternalError("Not open");
		objectStore.remove(key);
	}

	/**
	 * Unboxes the stored flag; an unknown root number throws IndexOutOfBoundsException.
	 */
	public boolean isAbsolute(int rootNum)
	{
		if (!open)
			throw new InternalError("Not open");
		return (absoluteRoot.get(rootNum));
	}

	public void setAbsolute(int rootNum, boolean isAbsolute) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		absoluteRoot.set(rootNum, isAbsolute);
	}

	public long getLastKey()
	{
		if (!open)
			throw new InternalError("Not open");
		return lastKey;
	}

	public String getRootInfo(int rootNum) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		return rootInfo.get(rootNum);
	}

	public void setRootInfo(int rootNum, String info) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		rootInfo.set(rootNum, info);
	}

	@Override
	public ObjectID getOID()
	{
		return null;
	}

	@Override
	public void setLogger()
	{

	}

	@Override
	public User getOwner()
	{
		return null;
	}

	@Override
	public void setOwner(User newOwner)
	{

	}

	@Override
	public Serializable getProperty(String propertyName)
	{
		return null;
	}

	/**
	 * Checks only that the store is open; the value is discarded.
	 */
	@Override
	public void setProperty(String propertyName, Serializable property)
	{
		if (!open)
			throw new InternalError("Not open");
	}

	@Override
	public String[] listPropertyNames()
	{
		if (!open)
			throw new InternalError("Not open");
		return null;
	}

	@Override
	public void open() throws IOException, CorruptedFileException
	{
		open = true;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public void close() throws IOException
	{
		open = false;	
	}

	@Override
	public void addPropertyInfo(PropertyInfo newPropertyInfo) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		propertyInfo.put(newPropertyInfo.getPropertyName(), newPropertyInfo);
	}

	@Override
	public boolean isRegisteredPropertyName(String propertyName)
	{
		if (!open)
			throw new InternalError("Not open");
		return propertyInfo.get(propertyName) != null;
	}

	/**
	 * Returns a snapshot array in hashtable iteration order.
	 */
	@Override
	public PropertyInfo[] getPropertyInfo() throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		Collection<PropertyInfo> infoSet = propertyInfo.values();
		PropertyInfo[] returnPropertyInfos = new PropertyInfo[infoSet.size()];
		returnPropertyInfos = infoSet.toArray(returnPropertyInfos);
		return returnPropertyInfos;
	}

	@Override
	public void commit()
	{

	}
}
