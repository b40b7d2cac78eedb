package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.objectcache.CachableObjectHandle;

/**
 * Handle to a LocalBackupItem kept by an InventoryManager. A child's handle may also carry its
 * parent's handle.
 */
public class LocalBackupItemHandle extends CachableObjectHandle<Long, LocalBackupItem>
{
	private LocalBackupItemHandle parentHandle;

	public LocalBackupItemHandle(Long objectID, InventoryManager manager)
	{
		super(objectID, manager);
	}

	public LocalBackupItemHandle(Long objectID, LocalBackupItemHandle parentHandle, InventoryManager manager)
	{
		super(objectID, manager);
		this.parentHandle = parentHandle;
	}

	public LocalBackupItemHandle getParentHandle()
	{
		return parentHandle;
	}
}
