/*
 * Serializes LinuxClientFileMetaData for the XML serial framework. getMappings builds one
 * serialize info per field: integer handlers for kIntFields, long handlers for kLongFields and,
 * last, an encoded-string handler for the link target. serializeObject wraps the nine numeric
 * fields and the link target in an element named by fieldName. The name arrays are shared with
 * LinuxClientFileMetaDataParseHandler, so both sides agree on the names.
 */
package com.qualatia.util.linux;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a LinuxClientFileMetaData as an element of its fields; LinuxClientFileMetaDataParseHandler
 * reads it back.
 */
public class LinuxClientFileMetaDataSerializeHandler extends ObjectToXMLSerializer<LinuxClientFileMetaData>
{
	/**
	 * These names are shared with the parse handler, while serializeObject spells the same names
	 * out literally, so a rename has to be made in both places.
	 */
	static final String [] kIntFields = {"fileType", "mode", "ownerID", "groupID"};
	static final String [] kLongFields = {"dataLength", "createTime", "modifyTime", "accessTime", "changeTime"};
	static final String kLinkTargetField = "linkTarget";

	private static XMLObjectSerializeInfo [] getMappings()
	{
		// Sized for every int and long field plus one slot for the link target, e.g. 4 + 5 + 1 =
		// 10, so mappingNum is 9 when the link target is stored after both loops.
		XMLObjectSerializeInfo [] mappings = new XMLObjectSerializeInfo[kIntFields.length + kLongFields.length + 1];
		int mappingNum = 0;
		for (String curField : kIntFields)
			mappings[mappingNum++] = new XMLObjectSerializeInfo(curField, new IntegerSerializeHandler());
		for (String curField : kLongFields)
			mappings[mappingNum++] = new XMLObjectSerializeInfo(curField, new LongSerializeHandler());
		mappings[mappingNum] = new XMLObjectSerializeInfo(kLinkTargetField, new EncodedStringSerializeHandler());
		return mappings;
	}

	public LinuxClientFileMetaDataSerializeHandler()
	{
		super(getMappings());
	}

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, LinuxClientFileMetaData md, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		serializeFields(xmlHandler, new FieldEntry[] {
			new FieldEntry("fileType", md.fileType),
			new FieldEntry("mode", md.mode),
			new FieldEntry("ownerID", md.ownerID),
			new FieldEntry("groupID", md.groupID),
			new FieldEntry("dataLength", md.dataLength),
			new FieldEntry("createTime", md.createTime),
			new FieldEntry("modifyTime", md.modifyTime),
			new FieldEntry("accessTime", md.accessTime),
			new FieldEntry("changeTime", md.changeTime),
			new FieldEntry(kLinkTargetField, md.linkTarget)}, pauser);
		xmlHandler.endElement("", "", fieldName);
	}
}
