/*
 * Writes an inventory as one XML element. It writes the property definitions, then one root
 * element for each root slot, then a depth-first walk of each root's tree. Items are looked up
 * through the inventory's InventoryManager, which is flushed first so that pending changes are in
 * the inventory before they are read back.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an inventory as XML: the property definitions first (items can only be read once they are
 * known), then the roots, then every item reachable from a root, directories with their children.
 */
public class InventorySerializeHandler implements XMLObjectSerializeHandler<Inventory>
{
	public static final String kPropertyInfoFieldName = "propertyInfo";
	public static final String kRootFieldName = "root";
	public static final String kRootNumFieldName = "rootNum";
	public static final String kRootIDFieldName = "rootID";
	public static final String kRootInfoFieldName = "rootInfo";
	public static final String kItemFieldName = "item";
	public static final String kDirectoryFieldName = "directory";

	public InventorySerializeHandler()
	{
	}

	public void serializeObject(String fieldName, ContentHandler xmlHandler, Inventory inventory, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		// Items can only be looked up through a manager. Making a new one also registers it as the
		// inventory's parent. An existing one is flushed so that the changed items it holds are
		// stored first.
		InventoryManager manager = inventory.getParent();
		if (manager == null)
			manager = new InventoryManager(inventory, Logger.getLogger(getClass()));
		else
			manager.flush();
		// This one array drives both the definitions written here and the item serializers built
		// below, so items are written against exactly these properties.
		PropertyInfo[] propertyInfo = inventory.getPropertyInfo();

		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		PropertyInfoSerializeHandler propertyInfoHandler = new PropertyInfoSerializeHandler();
		for (PropertyInfo curPropertyInfo : propertyInfo)
			propertyInfoHandler.serializeObject(kPropertyInfoFieldName, xmlHandler, curPropertyInfo, pauser);

		IntegerSerializeHandler intHandler = new IntegerSerializeHandler();
		LongSerializeHandler longHandler = new LongSerializeHandler();
		EncodedStringSerializeHandler stringHandler = new EncodedStringSerializeHandler();
		int numRoots = inventory.getNumRoots();
		// Every slot up to getNumRoots is written, even an empty one. An ID of 0 or less marks an
		// empty slot, and no info is written for it.
		for (int curRootNum = 0; curRootNum < numRoots; curRootNum++)
		{
			long rootID = inventory.getRoot(curRootNum);
			xmlHandler.startElement("", "", kRootFieldName, new AttributesImpl());
			intHandler.serializeObject(kRootNumFieldName, xmlHandler, curRootNum, pauser);
			longHandler.serializeObject(kRootIDFieldName, xmlHandler, rootID, pauser);
			if (rootID > 0)
			{
				String rootInfo = inventory.getRootInfo(curRootNum);
				if (rootInfo != null)
					stringHandler.serializeObject(kRootInfoFieldName, xmlHandler, rootInfo, pauser);
			}
			xmlHandler.endElement("", "", kRootFieldName);
		}

		BackupItemSerializeHandler itemHandler = new BackupItemSerializeHandler(propertyInfo);
		BackupItemDirectorySerializeHandler directoryHandler = new BackupItemDirectorySerializeHandler(propertyInfo);
		// For an empty slot, or a root that is not a directory, getRoot returns null and the tree
		// is skipped, though its root element was already written.
		for (int curRootNum = 0; curRootNum < numRoots; curRootNum++)
		{
			LocalBackupItemDirectory curRoot = manager.getRoot(curRootNum);
			if (curRoot != null)
				serializeTree(xmlHandler, curRoot, itemHandler, directoryHandler, pauser);
		}
		xmlHandler.endElement("", "", fieldName);
	}

	/**
	 * Writes the directory element before any of its children. A subdirectory recurses, so its
	 * whole subtree follows directly after its own element. The recursion is as deep as the
	 * directories are nested.
	 */
	private void serializeTree(ContentHandler xmlHandler, LocalBackupItemDirectory directory, BackupItemSerializeHandler itemHandler,
			BackupItemDirectorySerializeHandler directoryHandler, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		directoryHandler.serializeObject(kDirectoryFieldName, xmlHandler, directory, pauser);
		for (String curChildName : directory.list())
		{
			// A listed name whose child comes back null is skipped, and nothing is written for it.
			LocalBackupItem curChild = directory.getChild(curChildName);
			if (curChild instanceof LocalBackupItemDirectory)
				serializeTree(xmlHandler, (LocalBackupItemDirectory) curChild, itemHandler, directoryHandler, pauser);
			else if (curChild != null)
				itemHandler.serializeObject(kItemFieldName, xmlHandler, curChild, pauser);
		}
	}
}
