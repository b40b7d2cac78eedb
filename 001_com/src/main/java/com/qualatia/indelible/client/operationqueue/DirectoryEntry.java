/*
 * Unchangeable pair of an entry name and the Long id of the item it refers to, given directly or
 * read from a LocalBackupItemHandle.
 */
package com.qualatia.indelible.client.operationqueue;

class DirectoryEntry
{
	private String name;
    private Long itemID;
    
    DirectoryEntry(String name, Long itemID)
    {
        this.name = name;
        this.itemID = itemID;
    }

    DirectoryEntry(String name, LocalBackupItemHandle newObject)
    {
    	this.name  = name;
    	itemID = newObject.getObjectID();
    }

    public String getName()
    {
        return name;
    }

	public Long getItemID() {
		return itemID;
	}
}
