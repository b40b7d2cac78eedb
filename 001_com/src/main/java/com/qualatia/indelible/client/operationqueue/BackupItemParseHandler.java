/*
 * Base SAX parse handler that turns an XML-serialized backup item into a LocalBackupItem. The
 * constructor builds one sub-handler per field, asks setupMappings for the field list (subclasses
 * extend it) and registers that list. The XMLToObjectHandler base then collects each field's
 * parsed value in returnValues, keyed by field name. getValue reads those values, resolves the
 * numeric operation to a BackupItemOperation, builds the item and copies across any parsed
 * properties.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BackupItemParseHandler extends
		XMLToObjectHandler<LocalBackupItem>
{
	protected InventoryManager parentManager;
	private LongParseHandler idHandler;
	private EncodedStringParseHandler nameHandler;
	private LongParseHandler parentIDHandler;
	private IntegerParseHandler operationHandler;
	private IntegerParseHandler rootNumHandler;
	protected PropertiesParseHandler propertiesHandler;
	protected XMLFieldParseInfo [] mappings;

	/**
	 * setupMappings is called from this constructor, so a subclass override runs before the
	 * subclass's own initializers; the sub-handlers are assigned first because setupMappings
	 * registers them.
	 */
	public BackupItemParseHandler(InventoryManager parentQueue)
	{
		idHandler = new LongParseHandler();
		nameHandler = new EncodedStringParseHandler();
		parentIDHandler = new LongParseHandler();
		operationHandler = new IntegerParseHandler();
		rootNumHandler = new IntegerParseHandler();

		this.parentManager = parentQueue;
		ArrayList<XMLFieldParseInfo> mappingList = setupMappings(parentQueue.getInventory());

		XMLFieldParseInfo [] mappings = new XMLFieldParseInfo[mappingList.size()];
		mappings = mappingList.toArray(mappings);
		setMappings(mappings);
	}

	protected ArrayList<XMLFieldParseInfo> setupMappings(Inventory inventory)
	{
		ArrayList<XMLFieldParseInfo> returnList = new ArrayList<XMLFieldParseInfo>();
		returnList.add(new XMLFieldParseInfo("id", idHandler, false));
		returnList.add(new XMLFieldParseInfo("name", nameHandler, false));
		returnList.add(new XMLFieldParseInfo("parent", parentIDHandler, false));
		returnList.add(new XMLFieldParseInfo("operation", operationHandler, false));
		returnList.add(new XMLFieldParseInfo("rootNum", rootNumHandler, false));
		try
		{
			// A properties field is mapped only when the inventory defines at least one property;
			// otherwise insertProperties finds no value and returns at once.
			if (inventory.getPropertyInfo().length > 0)
			{
				propertiesHandler = new PropertiesParseHandler(inventory);
				returnList.add(new XMLFieldParseInfo("properties", propertiesHandler, false));
			}
		} catch (IOException e)
		{
			// A failure to read the property info aborts construction of the handler with an
			// InternalError.
			throw new InternalError("Couldn't get property info");
		}
		return returnList;
	}
	
	
	@Override
	public LocalBackupItem getObject()
	{
		return (LocalBackupItem)getValue();
	}

	public LocalBackupItem getValue()
	{
		// The unboxing casts need id, operation and rootNum to be present in the parsed XML;
		// parent may be null and is passed to the handle as is.
		long id = (Long) returnValues.get("id");
		String name = (String) returnValues.get("name");
		Long parentID = (Long) returnValues.get("parent");
		LocalBackupItemHandle parentHandle = new LocalBackupItemHandle(parentID, parentManager);
		int operation = (Integer) returnValues.get("operation");
		int rootNum = (Integer) returnValues.get("rootNum");

		// For example, a parsed operation of 1 gives kCopyOperation; a number with no matching
		// constant throws IllegalArgumentException.
		BackupItemOperation operationEnum = BackupItemOperation.getOperationForNum(operation);
		LocalBackupItem returnItem = new LocalBackupItem(parentManager, id, parentHandle, name, operationEnum, rootNum);

		insertProperties(returnItem);
		
		return returnItem;

	}

	protected void insertProperties(LocalBackupItem returnItem)
	{
		// Parsed properties arrive as one map from name to value, and entries whose value is null
		// are skipped rather than stored.
		HashMap<String, Object> propertyValues = (HashMap<String, Object>) returnValues.get("properties");
		if (propertyValues == null)
			return;
		Iterator<String> keyIterator = propertyValues.keySet().iterator();
		while(keyIterator.hasNext())
		{
			String curPropertyName = keyIterator.next();
			Object propertyValue = propertyValues.get(curPropertyName);
			if (propertyValue != null)
			{
				try
				{
					returnItem.setProperty(curPropertyName, (Serializable) propertyValue);
				} catch (IOException e)
				{
					// setProperty's IOException is rethrown unchecked, so parsing stops at the
					// first property that cannot be stored.
					throw new InternalError("Caught IOException inserting property "+curPropertyName);
				}
			}
		}
	}

}
