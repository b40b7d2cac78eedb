/*
 * Writes a VolumeInfo as one XML element named by the caller, with its ID, name and allocated flag
 * as child fields. The field-name constants are also used by VolumeInfoParseHandler, which keeps
 * the written and parsed names in step. The static table tells the base serializer which handler
 * encodes each field, and serializeObject supplies the matching values under the same names.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.oid.OIDXMLSerializeHandler;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.BooleanSerializeHandler;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class VolumeInfoSerializeHandler extends ObjectToXMLSerializer<VolumeInfo>
{
	public static final String kMediaIDFieldName = "id";
	public static final String kMediaNameFieldName = "name";
	public static final String kAllocatedFieldName = "allocated";
	/**
	 * Shared by all instances; it pairs field names with encoders and holds no values.
	 */
	private static final XMLObjectSerializeInfo [] fieldMappings = 
	{
		new XMLObjectSerializeInfo(kMediaIDFieldName, new OIDXMLSerializeHandler()),
		new XMLObjectSerializeInfo(kMediaNameFieldName, new EncodedStringSerializeHandler()),
		new XMLObjectSerializeInfo(kAllocatedFieldName, new BooleanSerializeHandler())
	};
	/**
	 * One empty attribute list reused for every start tag; nothing here adds attributes to it.
	 */
	private static final AttributesImpl attrs = new AttributesImpl();
	
	public VolumeInfoSerializeHandler()
	{
		super(fieldMappings);
	}

	public void serializeObject(String fieldName, ContentHandler xmlHandler,
			VolumeInfo serializeInfo, PauserControlleeIF pauser)
	throws SAXException, AbortedException, IOException
	{
		// Values are read straight from the protected fields, and each name matches an entry in
		// fieldMappings.
		FieldEntry [] fieldEntries = new FieldEntry [] 
		                                             {
				new FieldEntry(kMediaIDFieldName, serializeInfo.mediaID),
				new FieldEntry(kMediaNameFieldName, serializeInfo.mediaName),
				new FieldEntry(kAllocatedFieldName, serializeInfo.allocated)
		                                             };
		// Pause and abort are checked once before any output, so an abort at this point writes
		// nothing; a null pauser skips the check.
		if (pauser != null)
		{
			pauser.checkPauseAndAbort();
		}
		// Empty namespace URI and local name are passed, with the caller's field name as the
		// qualified name; serializeFields writes the children between the tags.
		xmlHandler.startElement("", "", fieldName, attrs);
		serializeFields(xmlHandler, fieldEntries, pauser);
		xmlHandler.endElement("", "", fieldName);
	}
}
