/*
 * Rebuilds a LocalBackupItemDirectory from its parsed XML form. It adds a child field to the base
 * item fields. getValue then reads the common id, name, parent, operation and rootNum values,
 * creates the directory, attaches a handle for each child under its name, and finally copies
 * across any parsed properties.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class BackupItemDirectoryParseHandler extends
		BackupItemParseHandler
{

	public BackupItemDirectoryParseHandler(InventoryManager parentManager)
	{
		super(parentManager);
	}
	
	protected ArrayList<XMLFieldParseInfo> setupMappings(Inventory inventory)
	{
		ArrayList<XMLFieldParseInfo> returnList = super.setupMappings(inventory);
	
		// Unlike the base fields, child is registered with true, and getValue reads its parsed
		// value back as an ArrayList of Child.
		returnList.add(new XMLFieldParseInfo(BackupItemDirectorySerializeHandler.kChildFieldName, new ChildParseHandler(), true));
		return returnList;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.operationqueue.BackupItemParseHandler#getObject()
	 */
	@Override
	public LocalBackupItem getObject()
	{
		return (LocalBackupItem)getValue();
	}

	@Override
	public LocalBackupItem getValue()
	{
		long id = (Long) returnValues.get("id");
		String name = (String) returnValues.get("name");
		Long parentID = (Long) returnValues.get("parent");
		LocalBackupItemHandle parentHandle = null;
		// When no parent value was parsed the parent handle stays null, whereas the base handler
		// builds a handle even from a null ID.
		if (parentID != null)
			parentHandle = new LocalBackupItemHandle(parentID, (InventoryManager)parentManager);
		int operation = (Integer) returnValues.get("operation");
		int rootNum = (Integer) returnValues.get("rootNum");
	
		BackupItemOperation operationEnum = null;
		// Same linear scan as BackupItemOperation.getOperationForNum, but an unknown number raises
		// InternalError rather than IllegalArgumentException; for example operation 3 gives
		// kConflictOperation, while 7 throws.
		for (BackupItemOperation checkOperation:BackupItemOperation.values())
		{
			
			if (checkOperation.getOperationNum() == operation)
				operationEnum = checkOperation;
		}
		if (operationEnum == null)
			throw new InternalError("Unknown operation num "+operation);
		LocalBackupItemDirectory returnItem = new LocalBackupItemDirectory((InventoryManager)parentManager, id, parentHandle, name, operationEnum, rootNum);
		
		ArrayList<Child> children = (ArrayList<Child>) returnValues.get(BackupItemDirectorySerializeHandler.kChildFieldName);
		if (children != null)
		{
			Iterator<Child> childIterator = children.iterator();
			while (childIterator.hasNext())
			{
				Child curChild = childIterator.next();
				String childName = curChild.name;
				// Each child handle is given a handle to this directory's own id as its parent.
				LocalBackupItemHandle handle = new LocalBackupItemHandle(curChild.id, new LocalBackupItemHandle(id, (InventoryManager)parentManager), (InventoryManager)parentManager);
				returnItem.add(handle, childName);
			}
		}
		// Properties are applied only after every child has been attached.
		insertProperties(returnItem);
		
		return returnItem;

	}

}
