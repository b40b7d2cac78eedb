/*
 * Contract for a persistent store of LocalBackupItem objects keyed by Long id, which also serves
 * as the cache-miss loader for an object cache. It records, for each numbered root, the root item
 * id, an info string and an absolute flag. It also keeps a registry of PropertyInfo entries whose
 * names can be checked with isRegisteredPropertyName. It is linked to an InventoryManager through
 * setParent and getParent.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.objectcache.CacheMissHandler;

import java.io.IOException;

public interface Inventory extends CacheMissHandler<Long, LocalBackupItem>, IndelibleObject
{

	public abstract void open() throws IOException, CorruptedFileException;

	public abstract void close() throws IOException;

	public boolean isOpen();
	
	public abstract void setParent(InventoryManager inventoryManager);

	public abstract InventoryManager getParent();

	public abstract int getNumRoots();

	public abstract void setRoot(int rootNum, long rootItemID)
			throws IOException;

	public abstract void setRootInfo(int rootNum, String info)
			throws IOException;

	public abstract long getRoot(int rootNum) throws IOException;

	public abstract String getRootInfo(int rootNum) throws IOException;

	public abstract boolean isAbsolute(int rootNum) throws IOException;
	
	public abstract void setAbsolute(int rootNum, boolean isAbsolute)
			throws IOException;

	public abstract void removeObject(Long objectID);

	public abstract void addPropertyInfo(PropertyInfo newPropertyInfo) throws IOException;

	public abstract PropertyInfo[] getPropertyInfo() throws IOException;

	public abstract boolean isRegisteredPropertyName(String propertyName);

}
