/*
 * Keeps a directory's children as a name-to-handle table and resolves names and paths through it,
 * loading a child only when getChild asks its handle for the object. Children arrive two ways: add
 * attaches one already stored without marking the directory changed, while attachChild also calls
 * changed(). Each creation method goes to the InventoryManager's createChild with a flag telling
 * file from directory. removeChild drops the name here and then has the manager remove the object.
 * The table is guarded by the directory's own lock, but loading a child and calls on the manager
 * run outside it.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directory of an inventory. Children are held by name as handles, so they are loaded from the
 * inventory only when asked for.
 */
public class LocalBackupItemDirectory extends LocalBackupItem implements BackupItemDirectory
{
	/**
	 * Insertion order is kept, so getEntries and list report children in the order they were
	 * attached. Putting a name that is already present replaces its handle in the same slot.
	 */
	private LinkedHashMap<String, LocalBackupItemHandle> children = new LinkedHashMap<String, LocalBackupItemHandle>();

	public LocalBackupItemDirectory(InventoryManager manager, long id, LocalBackupItemHandle parentHandle, String name,
			BackupItemOperation operation, int rootNum)
	{
		super(manager, id, parentHandle, name, operation, rootNum);
	}

	public LocalBackupItemHandle getHandle()
	{
		// A new handle is built on each call, carrying this directory's ID and the parent handle
		// it was given.
		return new LocalBackupItemHandle(getIDObject(), parentHandle, manager);
	}

	/**
	 * Attaches a child as loaded from the inventory; the directory is not marked changed.
	 */
	public synchronized void add(LocalBackupItemHandle childHandle, String childName)
	{
		children.put(childName, childHandle);
	}

	public synchronized DirectoryEntry[] getEntries()
	{
		// Size and contents are read under the same lock, so the array is filled exactly; an empty
		// directory gives a zero-length array.
		DirectoryEntry[] entries = new DirectoryEntry[children.size()];
		int entryNum = 0;
		for (Map.Entry<String, LocalBackupItemHandle> curEntry : children.entrySet())
			entries[entryNum++] = new DirectoryEntry(curEntry.getKey(), curEntry.getValue());
		return entries;
	}

	public synchronized int getNumAttachedChildren()
	{
		return children.size();
	}

	/**
	 * Iterates the live child table; a concurrent change throws ConcurrentModificationException.
	 */
	public Iterator<Map.Entry<String, LocalBackupItemHandle>> iterator()
	{
		return children.entrySet().iterator();
	}

	public synchronized String[] list()
	{
		return children.keySet().toArray(new String[children.size()]);
	}

	public boolean isDirectory()
	{
		return true;
	}

	public boolean isFile()
	{
		return false;
	}

	public long totalLength()
	{
		// A missing property, or one stored as anything but a Long, counts as 0.
		Serializable totalLength = propertyValue(kTotalLengthPropertyName);
		if (totalLength instanceof Long)
			return (Long) totalLength;
		return 0;
	}

	/**
	 * Null if there is no child of that name or the inventory no longer holds it.
	 */
	public LocalBackupItem getChild(String childName)
	{
		LocalBackupItemHandle childHandle;
		// Only the table lookup holds the lock. The child is loaded through its handle after the
		// lock is released, so a slow load does not block other threads using this directory.
		synchronized (this)
		{
			childHandle = children.get(childName);
		}
		if (childHandle == null)
			return null;
		return childHandle.getCachableObject();
	}

	/**
	 * Resolves a path relative to this directory; a leading root component is skipped.
	 */
	public LocalBackupItem getChild(FilePath relativePath) throws IOException
	{
		LocalBackupItem curItem = this;
		// An absolute path's first component is its root, so the walk starts at component 1. For a
		// relative path "a/b" it looks up a here, then b in a. A path with no components left
		// gives this directory back.
		int startComponent = relativePath.isAbsolute() ? 1 : 0;
		for (int curComponentNum = startComponent; curComponentNum < relativePath.getNumComponents(); curComponentNum++)
		{
			// A file in the middle of the path ends the walk with null rather than an exception.
			if (!(curItem instanceof LocalBackupItemDirectory))
				return null;
			curItem = ((LocalBackupItemDirectory) curItem).getChild(relativePath.getComponent(curComponentNum));
			if (curItem == null)
				return null;
		}
		return curItem;
	}

	public void removeChild(String childName)
	{
		LocalBackupItemHandle childHandle;
		synchronized (this)
		{
			// A name that is not present returns at once, so neither the manager nor changed() is
			// called.
			childHandle = children.remove(childName);
		}
		if (childHandle == null)
			return;
		manager.removeObject(childHandle.getObjectID());
		changed();
	}

	public LocalBackupItem createChild(String childName, BackupItemOperation childOperation) throws IOException
	{
		return manager.createChild(this, childName, false, childOperation, null);
	}

	public LocalBackupItem createChild(String childName, BackupItemOperation childOperation,
			SimpleImmutableEntry<String, Serializable>[] properties) throws IOException
	{
		// A null property array stays null; otherwise Arrays.asList gives the manager a fixed-size
		// list view of the array.
		return manager.createChild(this, childName, false, childOperation, properties == null ? null : Arrays.asList(properties));
	}

	public LocalBackupItem createChild(String childName, BackupItemOperation childOperation,
			ArrayList<SimpleImmutableEntry<String, Serializable>> properties) throws IOException
	{
		return manager.createChild(this, childName, false, childOperation, properties);
	}

	public LocalBackupItemDirectory createChildDirectory(String childName, BackupItemOperation childOperation) throws IOException
	{
		// The true flag asks the manager for a directory, and the cast relies on it returning one.
		return (LocalBackupItemDirectory) manager.createChild(this, childName, true, childOperation, null);
	}

	public LocalBackupItemDirectory createChildDirectory(String childName, BackupItemOperation childOperation,
			SimpleImmutableEntry<String, Serializable>[] properties) throws IOException
	{
		return (LocalBackupItemDirectory) manager.createChild(this, childName, true, childOperation,
				properties == null ? null : Arrays.asList(properties));
	}

	public LocalBackupItemDirectory createChildDirectory(String childName, BackupItemOperation childOperation,
			ArrayList<SimpleImmutableEntry<String, Serializable>> properties) throws IOException
	{
		return (LocalBackupItemDirectory) manager.createChild(this, childName, true, childOperation, properties);
	}

	/**
	 * Attaches a newly created child and marks this directory changed.
	 */
	void attachChild(LocalBackupItemHandle childHandle, String childName)
	{
		add(childHandle, childName);
		changed();
	}
}
