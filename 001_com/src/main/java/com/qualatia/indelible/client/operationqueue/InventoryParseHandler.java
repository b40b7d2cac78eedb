package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLObjectParseHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an inventory document written by InventorySerializeHandler into an open Inventory. Each
 * property definition, root and item is put into the inventory as soon as its element ends, so a
 * large inventory is never held in memory.
 */
public class InventoryParseHandler extends XMLObjectParseHandler<Inventory>
{
	private Inventory inventory;
	private InventoryManager manager;
	private PropertyInfoParseHandler propertyInfoHandler = new PropertyInfoParseHandler();
	private RootParseHandler rootHandler = new RootParseHandler();
	private BackupItemParseHandler itemHandler;
	private BackupItemDirectoryParseHandler directoryHandler;
	private XMLObjectParseHandler<?> curHandler;
	private int depth;

	/**
	 * Items are added through the inventory's InventoryManager; one is made if it has none yet.
	 */
	public InventoryParseHandler(Inventory inventory)
	{
		this.inventory = inventory;
		manager = inventory.getParent();
		if (manager == null)
			manager = new InventoryManager(inventory, Logger.getLogger(getClass()));
	}

	@Override
	public Inventory getObject()
	{
		return inventory;
	}

	@Override
	public void reset()
	{
		depth = 0;
		curHandler = null;
	}

	private XMLObjectParseHandler<?> getHandlerForField(String fieldName)
	{
		if (fieldName.equals(InventorySerializeHandler.kPropertyInfoFieldName))
			return propertyInfoHandler;
		if (fieldName.equals(InventorySerializeHandler.kRootFieldName))
			return rootHandler;
		// The item handlers map the properties defined so far, so they are made after the
		// property definitions have been read.
		if (fieldName.equals(InventorySerializeHandler.kItemFieldName))
		{
			if (itemHandler == null)
				itemHandler = new BackupItemParseHandler(manager);
			return itemHandler;
		}
		if (fieldName.equals(InventorySerializeHandler.kDirectoryFieldName))
		{
			if (directoryHandler == null)
				directoryHandler = new BackupItemDirectoryParseHandler(manager);
			return directoryHandler;
		}
		Logger.getLogger(getClass()).debug("Skipping unknown inventory element " + fieldName);
		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (depth == 0)
		{
			depth++;
			return;
		}
		if (depth == 1)
			curHandler = getHandlerForField(qName);
		depth++;
		if (curHandler != null)
			curHandler.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		depth--;
		if (depth == 0 || curHandler == null)
			return;
		curHandler.endElement(uri, localName, qName);
		if (depth == 1)
		{
			try
			{
				finishField();
			} catch (IOException e)
			{
				throw new SAXException(e);
			}
			curHandler = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (curHandler != null)
			curHandler.characters(ch, start, length);
	}

	private void finishField() throws IOException
	{
		if (curHandler == propertyInfoHandler)
		{
			PropertyInfo newPropertyInfo = propertyInfoHandler.getObject();
			if (!inventory.isRegisteredPropertyName(newPropertyInfo.getPropertyName()))
				inventory.addPropertyInfo(newPropertyInfo);
			itemHandler = null;
			directoryHandler = null;
		}
		else if (curHandler == rootHandler)
		{
			Root newRoot = rootHandler.getObject();
			inventory.setRoot(newRoot.rootNum, newRoot.rootID);
			if (newRoot.info != null)
				inventory.setRootInfo(newRoot.rootNum, newRoot.info);
		}
		else
		{
			LocalBackupItem newItem = ((BackupItemParseHandler) curHandler).getObject();
			manager.storeObject(newItem);
		}
	}
}
