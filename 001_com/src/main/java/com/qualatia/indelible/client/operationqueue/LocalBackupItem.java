package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An item of an inventory kept by an InventoryManager. It holds only what the inventory records:
 * name, parent, operation, root number and properties. The var/property offsets and sizes belong to
 * the backing FileInventory, which reads and writes them directly.
 */
public class LocalBackupItem extends ForklessBackupItem
{
	public static final String kTotalLengthPropertyName = "totalLength";
	public static final String kMetaDataPropertyName = "metadata";

	protected InventoryManager manager;
	private long id;
	String name;
	LocalBackupItemHandle parentHandle;
	byte operation;
	int rootNum;
	long varInfoSize, varInfoOffset;
	long propertyInfoSize, propertyInfoOffset = -1;
	private Hashtable<String, Serializable> properties = new Hashtable<String, Serializable>();
	private transient Object transientInfo;
	private long queuePosition = -1;

	/**
	 * An id below 0 means none is assigned yet; the inventory assigns one when the item is stored.
	 */
	public LocalBackupItem(InventoryManager manager, long id, LocalBackupItemHandle parentHandle, String name,
			BackupItemOperation operation, int rootNum)
	{
		this.manager = manager;
		this.id = id;
		this.parentHandle = parentHandle;
		this.name = name;
		this.operation = (byte) operation.getOperationNum();
		this.rootNum = rootNum;
	}

	public Long getIDObject()
	{
		return id;
	}

	public void setObjectID(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public LocalBackupItemHandle getParentHandle()
	{
		return parentHandle;
	}

	public BackupItemDirectory getParent()
	{
		if (parentHandle == null)
			return null;
		return (BackupItemDirectory) parentHandle.getCachableObject();
	}

	public BackupItemOperation getOperation()
	{
		return BackupItemOperation.getOperationForNum(operation);
	}

	public void setOperation(BackupItemOperation newOperation)
	{
		synchronized (this)
		{
			if (operation == newOperation.getOperationNum())
				return;
			operation = (byte) newOperation.getOperationNum();
		}
		changed();
	}

	public int getRootNum()
	{
		return rootNum;
	}

	/**
	 * Tells the manager this item must be written back. Called outside the item's lock, since the
	 * inventory locks the item while storing it.
	 */
	protected void changed()
	{
		if (manager != null && id >= 0)
			manager.itemChanged(this);
	}

	public void finished()
	{
		transientInfo = null;
	}

	public void setProperty(String propertyName, Serializable property) throws IOException
	{
		setPropertyNoDirty(propertyName, property);
		changed();
	}

	/**
	 * Sets a property without marking the item changed, as when it is loaded from the inventory.
	 */
	public void setPropertyNoDirty(String propertyName, Serializable property)
	{
		if (property == null)
			properties.remove(propertyName);
		else
			properties.put(propertyName, property);
	}

	public Serializable getProperty(String propertyName) throws IOException
	{
		return propertyValue(propertyName);
	}

	Serializable propertyValue(String propertyName)
	{
		return properties.get(propertyName);
	}

	public void removeProperty(String propertyName) throws IOException
	{
		if (properties.remove(propertyName) != null)
			changed();
	}

	public String[] getPropertyNames()
	{
		synchronized (properties)
		{
			return properties.keySet().toArray(new String[properties.size()]);
		}
	}

	public Object getTransientInfo()
	{
		return transientInfo;
	}

	public void setTransientInfo(Object transientInfo)
	{
		this.transientInfo = transientInfo;
	}

	public long getQueuePosition()
	{
		return queuePosition;
	}

	public void setQueuePosition(long queuePosition)
	{
		this.queuePosition = queuePosition;
	}

	/**
	 * The path from the root item, which is "/".
	 */
	public FilePath getFilePath()
	{
		ArrayList<String> names = new ArrayList<String>();
		LocalBackupItem curItem = this;
		while (curItem != null && curItem.parentHandle != null)
		{
			names.add(curItem.name);
			curItem = curItem.parentHandle.getCachableObject();
		}
		FilePath returnPath = FilePath.getFilePath(FilePath.kRootComponent);
		for (int curNameNum = names.size() - 1; curNameNum >= 0; curNameNum--)
			returnPath = returnPath.getChild(names.get(curNameNum));
		return returnPath;
	}

	/**
	 * Paths in the inventory are relative to the backup root, so this is the same as getFilePath.
	 */
	public FilePath getBackupPartialPath()
	{
		return getFilePath();
	}

	public String getAbsolutePath()
	{
		return getFilePath().getPath();
	}

	public boolean exists()
	{
		return true;
	}

	public boolean isDirectory()
	{
		return false;
	}

	public boolean isFile()
	{
		return true;
	}

	public boolean isMountPoint()
	{
		return false;
	}

	public ClientFileMetaData getMetaData()
	{
		Serializable metaData = propertyValue(kMetaDataPropertyName);
		if (metaData instanceof ClientFileMetaData)
			return (ClientFileMetaData) metaData;
		return null;
	}

	public long lastModified()
	{
		ClientFileMetaData metaData = getMetaData();
		if (metaData != null && metaData.getModifyTime() != null)
			return metaData.getModifyTime().getTime();
		return 0;
	}

	public long length()
	{
		return totalLength();
	}

	/**
	 * The recorded "totalLength" property, else the length in the recorded metadata, else 0.
	 */
	public long totalLength()
	{
		Serializable totalLength = propertyValue(kTotalLengthPropertyName);
		if (totalLength instanceof Long)
			return (Long) totalLength;
		ClientFileMetaData metaData = getMetaData();
		if (metaData != null)
			return metaData.getFileLength();
		return 0;
	}

	public LocalBackupItem getChild(String childName)
	{
		return null;
	}

	public String[] list() throws IOException
	{
		return new String[0];
	}

	public String toString()
	{
		return getFilePath().toString();
	}
}
