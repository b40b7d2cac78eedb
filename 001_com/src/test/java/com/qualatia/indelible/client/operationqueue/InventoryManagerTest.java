/*
 * Builds an inventory of two roots through InventoryManager, writes it as XML and parses it into a
 * new in-memory inventory, then runs the same tree checks on both. A second test rewrites a
 * FileInventory's property definitions file into version 0's layout, adds a property, and reopens
 * the file. It checks that the older definitions and the new one are all still registered.
 */
package com.qualatia.indelible.client.operationqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.operationqueue.fileinventory.PropertyDefinitionHeader;
import com.qualatia.indelible.client.operationqueue.fileinventory.PropertyDefinitionRecord;
import com.qualatia.util.FilePath;
import com.qualatia.util.msgpack.LongMsgPackSerializer;
import com.qualatia.util.xmlserial.XMLDocParser;
import com.qualatia.util.xmlserial.XMLDocSerializer;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.xml.sax.InputSource;

public class InventoryManagerTest
{
	private static final Logger logger = Logger.getLogger(InventoryManagerTest.class);

	/**
	 * Failures and exceptions alike end as AssertionError. It checks that the intermediate
	 * directory /a/b exists although only /a and /a/b/c.txt were added, and that root 1 is
	 * separate from root 0. A path never added should give null.
	 */
	private static void checkTree(InventoryManager manager)
	{
		try
		{
			BackupItem dir = manager.getItemByPath(0, FilePath.getFilePath("/a/b"), false, false, false, null);
			assertNotNull(dir);
			assertTrue(dir.isDirectory());
			BackupItem file = manager.getItemByPath(0, FilePath.getFilePath("/a/b/c.txt"), false, false, false, null);
			assertNotNull(file);
			assertTrue(file.isFile());
			assertEquals(BackupItemOperation.kCopyOperation, file.getOperation());
			assertEquals(Long.valueOf(42), file.getProperty("totalLength"));
			assertEquals(FilePath.getFilePath("/a/b/c.txt"), file.getFilePath());
			assertEquals(BackupItemOperation.kDeleteOperation, manager.getItemByPath(1, FilePath.getFilePath("/gone"), false, false, false, null).getOperation());
			assertEquals("disc 2", manager.getRootInfo(1));
			assertNull(manager.getItemByPath(0, FilePath.getFilePath("/a/missing"), false, false, false, null));
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void inventoryWrittenAndReadBack() throws Exception
	{
		MemoryInventory inventory = new MemoryInventory();
		// The inventory is opened before a manager is made on it.
		inventory.open();
		InventoryManager manager = new InventoryManager(inventory, logger);
		// totalLength is registered before any item gets that property.
		inventory.addPropertyInfo(new PropertyInfo("totalLength", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
		manager.addDirectory(0, FilePath.getFilePath("/a"), BackupItemOperation.kCopyOperation, null);
		BackupItem file = manager.addFile(0, FilePath.getFilePath("/a/b/c.txt"), BackupItemOperation.kCopyOperation, null);
		file.setProperty("totalLength", Long.valueOf(42));
		manager.addFile(1, FilePath.getFilePath("/gone"), BackupItemOperation.kDeleteOperation, null);
		manager.setRootInfo(1, "disc 2");
		checkTree(manager);

		ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
		// Serialized while the manager is still open, since it is closed next.
		new XMLDocSerializer<Inventory>("inventory", new InventorySerializeHandler()).serialize(xmlOut, inventory, null);
		manager.close();

		// Read back into a new inventory
		MemoryInventory parsed = new MemoryInventory();
		parsed.open();
		InventoryManager parsedManager = new InventoryManager(parsed, logger);
		// Parsing fills parsed directly, and parsedManager reads it.
		new XMLDocParser<Inventory>("inventory", new InventoryParseHandler(parsed)).parse(new InputSource(new ByteArrayInputStream(xmlOut.toByteArray())), null);
		checkTree(parsedManager);
	}

	/**
	 * A property added to a definitions file of header version 0 (an older program's) leaves the
	 * earlier definitions readable once the file is opened again.
	 */
	@Test
	public void propertyAddedToVersion0DefinitionsKeepsTheOlderOnes() throws Exception
	{
		File storeDir = Files.createTempDirectory("inventory").toFile();
		FileInventory inventory = new FileInventory(FilePath.getFilePath(storeDir.getPath()), true);
		inventory.open();
		inventory.addPropertyInfo(new PropertyInfo("totalLength", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
		inventory.addPropertyInfo(new PropertyInfo("totalBlocks", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
		inventory.close();
		// As version 0 wrote it: version byte 0 and records without their message pack fields
		File definitions = new File(storeDir, "propertyDefinitions");
		byte [] definitionBytes = Files.readAllBytes(definitions.toPath());
		// The first byte holds the header version.
		definitionBytes[0] = 0;
		// Moves the second record down from where the current layout puts it to where version 0
		// does. The first record's leading bytes already sit right after the header.
		System.arraycopy(definitionBytes, PropertyDefinitionHeader.kRecordSize + PropertyDefinitionRecord.kRecordSize2, definitionBytes,
				PropertyDefinitionHeader.kRecordSize + PropertyDefinitionRecord.kRecordSize0, PropertyDefinitionRecord.kRecordSize0);
		// The file is cut to a header plus two records of version 0's size.
		Files.write(definitions.toPath(), Arrays.copyOf(definitionBytes, PropertyDefinitionHeader.kRecordSize + 2 * PropertyDefinitionRecord.kRecordSize0));

		inventory.open();
		// A property added to the version-0 file, which is written back on close.
		inventory.addPropertyInfo(new PropertyInfo("fileCount", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
		inventory.close();
		inventory.open();
		assertTrue(inventory.isRegisteredPropertyName("totalLength"));
		assertTrue(inventory.isRegisteredPropertyName("totalBlocks"));
		assertTrue(inventory.isRegisteredPropertyName("fileCount"));
		inventory.close();
	}
}
