/*
 * Serializes MacOSFileMetaData to XML: the constructor registers a handler per field name (Long,
 * Integer, byte array, then subclass extras), getFieldEntries collects the values, and
 * serializeObject wraps them in an element named after the field being written. Subclasses extend
 * both the mappings and the entries, so each name they add needs both.
 */
package com.qualatia.util.macos;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.ByteArraySerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a MacOSFileMetaData as an element of the fields MacOSFileMetaDataParseHandler reads.
 * Subclasses add their own mappings and entries.
 */
public class MacOSFileMetaDataSerializeHandler extends ObjectToXMLSerializer<MacOSFileMetaData>
{
	/**
	 * Names here match the FieldEntry names of getFieldEntries; these seven are written with
	 * LongSerializeHandler.
	 */
	static final String [] kLongFields = {"dataLength", "resourceLength", "createTime", "modifyTime", "changeTime", "accessTime", "backupTime"};
	static final String [] kIntFields = {"type", "creator", "script", "finderFlags"};

	public MacOSFileMetaDataSerializeHandler()
	{
		// No mappings beyond the built-in fields.
		this(new XMLObjectSerializeInfo[0]);
	}

	protected MacOSFileMetaDataSerializeHandler(XMLObjectSerializeInfo [] extraMappings)
	{
		super(getMappings(extraMappings));
	}

	private static XMLObjectSerializeInfo [] getMappings(XMLObjectSerializeInfo [] extraMappings)
	{
		ArrayList<XMLObjectSerializeInfo> mappings = new ArrayList<XMLObjectSerializeInfo>();
		for (String curField : kLongFields)
			mappings.add(new XMLObjectSerializeInfo(curField, new LongSerializeHandler()));
		for (String curField : kIntFields)
			mappings.add(new XMLObjectSerializeInfo(curField, new IntegerSerializeHandler()));
		mappings.add(new XMLObjectSerializeInfo("finderInfo", new ByteArraySerializeHandler()));
		// Extras go after the built-ins, in the order given.
		for (XMLObjectSerializeInfo curMapping : extraMappings)
			mappings.add(curMapping);
		return mappings.toArray(new XMLObjectSerializeInfo[mappings.size()]);
	}

	/**
	 * The fields to write, in order. Finder flags go out as an unsigned 16-bit value.
	 */
	protected ArrayList<FieldEntry> getFieldEntries(MacOSFileMetaData md)
	{
		ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>();
		entries.add(new FieldEntry("dataLength", md.dataLength));
		// Written under resourceLength though the field is rsrcLength.
		entries.add(new FieldEntry("resourceLength", md.rsrcLength));
		entries.add(new FieldEntry("type", md.type));
		entries.add(new FieldEntry("creator", md.creator));
		entries.add(new FieldEntry("script", md.script));
		// The mask keeps the low 16 bits, so a flags value of -1 is written as 65535.
		entries.add(new FieldEntry("finderFlags", md.finderFlags & 0xffff));
		// Times go out as their getTime() long values, matching the Long handlers.
		entries.add(new FieldEntry("createTime", md.getCreateTime().getTime()));
		entries.add(new FieldEntry("modifyTime", md.getModifyTime().getTime()));
		entries.add(new FieldEntry("changeTime", md.getChangeTime().getTime()));
		entries.add(new FieldEntry("accessTime", md.getAccessTime().getTime()));
		entries.add(new FieldEntry("backupTime", md.getBackupTime().getTime()));
		// The raw bytes, handled by ByteArraySerializeHandler.
		entries.add(new FieldEntry("finderInfo", md.finderInfo));
		return entries;
	}

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, MacOSFileMetaData md, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		// The pauser goes to serializeFields, which may throw AbortedException; entries are
		// written in list order between the start and end tags.
		serializeFields(xmlHandler, getFieldEntries(md), pauser);
		xmlHandler.endElement("", "", fieldName);
	}
}
