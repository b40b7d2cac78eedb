package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.objectcache.CacheMissHandler;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Front end over an Inventory: it keeps the roots, looks items up and adds them by path, and caches
 * the items so that each ID has at most one live LocalBackupItem. Changed items are held until they
 * are written back by flush() (or once too many are waiting).
 */
public class InventoryManager implements CacheMissHandler<Long, LocalBackupItem>
{
	private static final int kMaxChangedItems = 1024;

	private Inventory inventory;
	private Logger logger;
	private HashMap<Long, CachedItemRef> cache = new HashMap<Long, CachedItemRef>();
	private ReferenceQueue<LocalBackupItem> clearedRefs = new ReferenceQueue<LocalBackupItem>();
	private LinkedHashMap<Long, LocalBackupItem> changedItems = new LinkedHashMap<Long, LocalBackupItem>();
	private long cacheHits, cacheMisses;

	private static class CachedItemRef extends SoftReference<LocalBackupItem>
	{
		Long key;

		CachedItemRef(LocalBackupItem item, ReferenceQueue<LocalBackupItem> queue)
		{
			super(item, queue);
			key = item.getIDObject();
		}
	}

	/**
	 * The inventory must already be open; it is told this manager is its parent.
	 */
	public InventoryManager(Inventory inventory, Logger logger)
	{
		this.inventory = inventory;
		this.logger = logger != null ? logger : Logger.getLogger(getClass());
		inventory.setParent(this);
	}

	public Inventory getInventory()
	{
		return inventory;
	}

	public synchronized long getCacheHits()
	{
		return cacheHits;
	}

	public synchronized long getCacheMisses()
	{
		return cacheMisses;
	}

	private void purgeClearedRefs()
	{
		CachedItemRef curRef;
		while ((curRef = (CachedItemRef) clearedRefs.poll()) != null)
		{
			if (cache.get(curRef.key) == curRef)
				cache.remove(curRef.key);
		}
	}

	private synchronized void cacheItem(LocalBackupItem item)
	{
		purgeClearedRefs();
		cache.put(item.getIDObject(), new CachedItemRef(item, clearedRefs));
	}

	private synchronized LocalBackupItem getCachedItem(Long key)
	{
		purgeClearedRefs();
		CachedItemRef itemRef = cache.get(key);
		LocalBackupItem returnItem = itemRef != null ? itemRef.get() : null;
		if (returnItem != null)
			cacheHits++;
		else
			cacheMisses++;
		return returnItem;
	}

	public LocalBackupItem handleMiss(Long key)
	{
		if (key == null)
			return null;
		LocalBackupItem returnItem = getCachedItem(key);
		if (returnItem != null)
			return returnItem;
		synchronized (this)
		{
			// Checked again under the lock so two loads of one item give the same object
			CachedItemRef itemRef = cache.get(key);
			if (itemRef != null && (returnItem = itemRef.get()) != null)
				return returnItem;
			returnItem = inventory.handleMiss(key);
			if (returnItem != null)
				cacheItem(returnItem);
		}
		return returnItem;
	}

	public void handleBulkMiss(HashMap<Long, LocalBackupItem> retrievedObjects, Long[] keys)
	{
		for (Long curKey : keys)
		{
			if (curKey != null)
				retrievedObjects.put(curKey, handleMiss(curKey));
		}
	}

	public LocalBackupItem getObjectByID(Long objectID)
	{
		return handleMiss(objectID);
	}

	/**
	 * Writes the item to the inventory now, giving it an ID if it has none.
	 */
	public Long storeObject(LocalBackupItem storeItem) throws IOException
	{
		synchronized (this)
		{
			changedItems.remove(storeItem.getIDObject());
		}
		Long itemID = inventory.storeObject(storeItem);
		cacheItem(storeItem);
		return itemID;
	}

	public void removeObject(Long key)
	{
		synchronized (this)
		{
			cache.remove(key);
			changedItems.remove(key);
		}
		inventory.removeObject(key);
	}

	public long getLastKey()
	{
		return inventory.getLastKey();
	}

	/**
	 * Called by an item when it changes; it is kept in memory until written back.
	 */
	void itemChanged(LocalBackupItem changedItem)
	{
		boolean mustFlush;
		synchronized (this)
		{
			changedItems.put(changedItem.getIDObject(), changedItem);
			mustFlush = changedItems.size() > kMaxChangedItems;
		}
		if (mustFlush)
		{
			try
			{
				flush();
			} catch (IOException e)
			{
				logger.error(new ErrorLogMessage("Could not write changed inventory items"), e);
			}
		}
	}

	/**
	 * Writes every changed item back to the inventory.
	 */
	public void flush() throws IOException
	{
		LocalBackupItem[] itemsToWrite;
		synchronized (this)
		{
			itemsToWrite = changedItems.values().toArray(new LocalBackupItem[changedItems.size()]);
			changedItems.clear();
		}
		int numWritten = 0;
		try
		{
			for (LocalBackupItem curItem : itemsToWrite)
			{
				inventory.storeObject(curItem);
				numWritten++;
			}
		} catch (IOException e)
		{
			synchronized (this)
			{
				for (int curItemNum = numWritten; curItemNum < itemsToWrite.length; curItemNum++)
				{
					LocalBackupItem curItem = itemsToWrite[curItemNum];
					if (!changedItems.containsKey(curItem.getIDObject()))
						changedItems.put(curItem.getIDObject(), curItem);
				}
			}
			throw e;
		}
		inventory.commit();
	}

	public void close() throws IOException
	{
		if (inventory.isOpen())
		{
			flush();
			inventory.close();
		}
		synchronized (this)
		{
			cache.clear();
		}
	}

	public int getNumRoots()
	{
		return inventory.getNumRoots();
	}

	/**
	 * Null if the inventory has no such root.
	 */
	public LocalBackupItemDirectory getRoot(int rootNum)
	{
		try
		{
			if (rootNum < 0 || rootNum >= inventory.getNumRoots())
				return null;
			long rootID = inventory.getRoot(rootNum);
			if (rootID <= 0)
				return null;
			LocalBackupItem rootItem = handleMiss(rootID);
			if (rootItem instanceof LocalBackupItemDirectory)
				return (LocalBackupItemDirectory) rootItem;
			logger.error(new ErrorLogMessage("Root {0} is not a directory", rootNum));
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception retrieving root {0}", rootNum), e);
		}
		return null;
	}

	public LocalBackupItemDirectory[] getRoots()
	{
		LocalBackupItemDirectory[] roots = new LocalBackupItemDirectory[getNumRoots()];
		for (int curRootNum = 0; curRootNum < roots.length; curRootNum++)
			roots[curRootNum] = getRoot(curRootNum);
		return roots;
	}

	/**
	 * Returns the root, creating it (and any lower-numbered roots still missing) if needed.
	 */
	protected synchronized LocalBackupItemDirectory getOrCreateRoot(int rootNum) throws IOException
	{
		LocalBackupItemDirectory returnRoot = getRoot(rootNum);
		if (returnRoot != null)
			return returnRoot;
		for (int curRootNum = 0; curRootNum <= rootNum; curRootNum++)
		{
			if (curRootNum < inventory.getNumRoots() && inventory.getRoot(curRootNum) > 0)
				continue;
			LocalBackupItemDirectory newRoot = new LocalBackupItemDirectory(this, -1, null, "", BackupItemOperation.kNoOperation, curRootNum);
			long rootID = storeObject(newRoot);
			inventory.setRoot(curRootNum, rootID);
			returnRoot = newRoot;
		}
		return returnRoot;
	}

	public String getRootInfo(int rootNum) throws IOException
	{
		return inventory.getRootInfo(rootNum);
	}

	public void setRootInfo(int rootNum, String info) throws IOException
	{
		getOrCreateRoot(rootNum);
		inventory.setRootInfo(rootNum, info);
	}

	public void setProperty(String propertyName, Serializable property)
	{
		inventory.setProperty(propertyName, property);
	}

	/**
	 * Creates a child of parentDir, stores it (which assigns its ID) and attaches it. An existing
	 * child of the same name and kind is reused with the new operation and properties; one of the
	 * other kind is replaced.
	 */
	LocalBackupItem createChild(LocalBackupItemDirectory parentDir, String childName, boolean isDirectory,
			BackupItemOperation operation, List<? extends Map.Entry<String, Serializable>> properties) throws IOException
	{
		LocalBackupItem existingChild = parentDir.getChild(childName);
		if (existingChild != null)
		{
			if (existingChild.isDirectory() == isDirectory)
			{
				existingChild.setOperation(operation);
				setProperties(existingChild, properties);
				return existingChild;
			}
			parentDir.removeChild(childName);
		}
		LocalBackupItemHandle parentHandle = parentDir.getHandle();
		LocalBackupItem newItem;
		if (isDirectory)
			newItem = new LocalBackupItemDirectory(this, -1, parentHandle, childName, operation, parentDir.getRootNum());
		else
			newItem = new LocalBackupItem(this, -1, parentHandle, childName, operation, parentDir.getRootNum());
		if (properties != null)
		{
			for (Map.Entry<String, Serializable> curProperty : properties)
				newItem.setPropertyNoDirty(curProperty.getKey(), curProperty.getValue());
		}
		Long newID = storeObject(newItem);
		parentDir.attachChild(new LocalBackupItemHandle(newID, parentHandle, this), childName);
		return newItem;
	}

	private void setProperties(LocalBackupItem item, List<? extends Map.Entry<String, Serializable>> properties) throws IOException
	{
		if (properties == null)
			return;
		for (Map.Entry<String, Serializable> curProperty : properties)
			item.setProperty(curProperty.getKey(), curProperty.getValue());
	}

	public LocalBackupItem addFile(int rootNum, FilePath path, BackupItemOperation operation, Queue queue) throws IOException
	{
		return addItem(rootNum, path, false, operation, operation, queue, null);
	}

	public LocalBackupItem addFile(int rootNum, FilePath path, BackupItemOperation operation, Queue queue,
			SimpleImmutableEntry<String, Serializable>[] properties) throws IOException
	{
		return addItem(rootNum, path, false, operation, operation, queue, properties == null ? null : Arrays.asList(properties));
	}

	/**
	 * parentOperation is given to directories created along the path; the other forms use operation.
	 */
	public LocalBackupItem addFile(int rootNum, FilePath path, BackupItemOperation operation,
			BackupItemOperation parentOperation, Queue queue) throws IOException
	{
		return addItem(rootNum, path, false, operation, parentOperation, queue, null);
	}

	public LocalBackupItemDirectory addDirectory(int rootNum, FilePath path, BackupItemOperation operation, Queue queue) throws IOException
	{
		return (LocalBackupItemDirectory) addItem(rootNum, path, true, operation, operation, queue, null);
	}

	public LocalBackupItemDirectory addDirectory(int rootNum, FilePath path, BackupItemOperation operation,
			BackupItemOperation parentOperation, Queue queue) throws IOException
	{
		return (LocalBackupItemDirectory) addItem(rootNum, path, true, operation, parentOperation, queue, null);
	}

	/**
	 * Adds (or updates) the item at path. Directories created along the way get parentOperation and
	 * are put on queue if one is given; the item itself is left for the caller to queue. Returns null
	 * if a component of the path is a file.
	 */
	protected LocalBackupItem addItem(int rootNum, FilePath path, boolean isDirectory, BackupItemOperation operation,
			BackupItemOperation parentOperation, Queue queue, List<? extends Map.Entry<String, Serializable>> properties)
			throws IOException
	{
		LocalBackupItemDirectory curDir = getOrCreateRoot(rootNum);
		int startComponent = path.isAbsolute() ? 1 : 0;
		int numComponents = path.getNumComponents();
		if (numComponents <= startComponent)
		{
			if (!isDirectory)
				throw new IOException("Cannot add the root " + path + " as a file");
			curDir.setOperation(operation);
			setProperties(curDir, properties);
			return curDir;
		}
		for (int curComponentNum = startComponent; curComponentNum < numComponents - 1; curComponentNum++)
		{
			curDir = getChildDirectory(curDir, path.getComponent(curComponentNum), true, parentOperation, queue);
			if (curDir == null)
			{
				logger.warn(new WarnLogMessage("Cannot add {0}, a component of its path is a file", path));
				return null;
			}
		}
		return createChild(curDir, path.getName(), isDirectory, operation, properties);
	}

	private LocalBackupItemDirectory getChildDirectory(LocalBackupItemDirectory parentDir, String childName, boolean create,
			BackupItemOperation operation, Queue queue) throws IOException
	{
		LocalBackupItem child = parentDir.getChild(childName);
		if (child == null)
		{
			if (!create)
				return null;
			child = createChild(parentDir, childName, true, operation, null);
			if (queue != null)
				queue.addItemToQueue(child.getIDObject());
		}
		if (child instanceof LocalBackupItemDirectory)
			return (LocalBackupItemDirectory) child;
		return null;
	}

	/**
	 * Looks up the item at path. With createPath, missing components are created as directories,
	 * the last one as a directory only if createDirectory is set; with addNewItemsToList, the items
	 * created are put on queue. Returns null if the item is missing (and not created).
	 */
	public LocalBackupItem getItemByPath(int rootNum, FilePath path, boolean createPath, boolean createDirectory,
			boolean addNewItemsToList, Queue queue) throws IOException
	{
		LocalBackupItemDirectory curDir = createPath ? getOrCreateRoot(rootNum) : getRoot(rootNum);
		if (curDir == null)
			return null;
		Queue addQueue = addNewItemsToList ? queue : null;
		int startComponent = path.isAbsolute() ? 1 : 0;
		int numComponents = path.getNumComponents();
		if (numComponents <= startComponent)
			return curDir;
		for (int curComponentNum = startComponent; curComponentNum < numComponents - 1; curComponentNum++)
		{
			curDir = getChildDirectory(curDir, path.getComponent(curComponentNum), createPath, BackupItemOperation.kNoOperation, addQueue);
			if (curDir == null)
				return null;
		}
		String name = path.getName();
		LocalBackupItem returnItem = curDir.getChild(name);
		if (returnItem == null && createPath)
		{
			returnItem = createChild(curDir, name, createDirectory, BackupItemOperation.kNoOperation, null);
			if (addQueue != null)
				addQueue.addItemToQueue(returnItem.getIDObject());
		}
		return returnItem;
	}
}
