/*
 * Groups the source, destination, incremental level and old and new inventories for one merge; the
 * fields are package-private with no setters, so only code in this package can fill them.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.operationqueue.InventoryManager;

public class InventoryToMerge 
{
	BackupSrc src;
	BackupDest dest;
	int incrementalLevel;
	InventoryManager oldInventory, newInventory;
	public InventoryToMerge()
	{
	}
	
	public BackupSrc getSource()
	{
		return src;
	}
	
	public BackupDest getDestination()
	{
		return dest;
	}

	public int getIncrementalLevel()
	{
		return incrementalLevel;
	}

	public InventoryManager getOldInventory()
	{
		return oldInventory;
	}
	
	public InventoryManager getNewInventory()
	{
		return newInventory;
	}
}
