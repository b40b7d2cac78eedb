/*
 * Writes a LocalBackupItemDirectory to XML through a SAX ContentHandler. The base item fields come
 * first, followed by one child element per directory entry that holds the entry's encoded name and
 * its item ID. The field-name constants are shared with BackupItemDirectoryParseHandler, which
 * reads the child elements back.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class BackupItemDirectorySerializeHandler extends BackupItemSerializeHandler
{
	public static final String kChildIDFieldName = "id";
	public static final String kChildNameFieldName = "name";
	/**
	 * These names fix the XML format, so a change here must also match the parse side.
	 */
	public static final String kChildFieldName = "child";
	
	public BackupItemDirectorySerializeHandler(PropertyInfo[] propertyInfo)
	{
		super(propertyInfo);
	}
	
	
	@Override
	protected void serializeItemFields(ContentHandler xmlHandler,
			LocalBackupItem serializeItem, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		LocalBackupItemDirectory serializeDirectory = (LocalBackupItemDirectory)serializeItem;
		
		// The base fields are written before any child element.
		super.serializeItemFields(xmlHandler, serializeItem, pauser);
		
		DirectoryEntry [] entries = serializeDirectory.getEntries();
		EncodedStringSerializeHandler nameHandler = new EncodedStringSerializeHandler();
		LongSerializeHandler longHandler = new LongSerializeHandler();
		
		AttributesImpl emptyAttrs = new AttributesImpl();
		for (DirectoryEntry curEntry:entries)
		{
			String entryName = curEntry.getName();
			Long entryID = curEntry.getItemID();

			// The namespace URI and local name are empty, so only the qualified name identifies
			// the element.
			xmlHandler.startElement("", "", kChildFieldName, emptyAttrs);
			nameHandler.serializeObject(kChildNameFieldName, xmlHandler, entryName, pauser);
			longHandler.serializeObject(kChildIDFieldName, xmlHandler, entryID, pauser);
			xmlHandler.endElement("", "", kChildFieldName);
		}
	}
}
