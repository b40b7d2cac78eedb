/*
 * Writes a SegmentInfo as one XML element named by the caller. The element contains child elements
 * for volume number, segment length and encoded file name, in that order. The field names are
 * public constants, and they match the names SegmentInfoParseHandler expects when reading the data
 * back.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SegmentInfoSerializeHandler extends ObjectToXMLSerializer<SegmentInfo>
{
	public static final String 	kVolumeNumFieldName = "volumeNum";
	public static final String	kSegmentLengthFieldName = "segmentLength";
	public static final String	kSegmentFileNameFieldName = "segmentFileName";

	/**
	 * Static, so every instance shares the same per-field serializers; the superclass receives
	 * them to pick a handler for each field name.
	 */
	private static XMLObjectSerializeInfo[] mappings = {
		new XMLObjectSerializeInfo(kVolumeNumFieldName, new IntegerSerializeHandler()),
		new XMLObjectSerializeInfo(kSegmentLengthFieldName, new LongSerializeHandler()),
		new XMLObjectSerializeInfo(kSegmentFileNameFieldName, new EncodedStringSerializeHandler()),
	};

	public SegmentInfoSerializeHandler() {
		super(mappings);
	}


	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, SegmentInfo objectToSerialize,
			PauserControlleeIF pauser) throws SAXException, AbortedException, IOException
	{
		SegmentInfo serializeItem = objectToSerialize;
		// Empty namespace URI and local name with no attributes; the qualified name alone
		// identifies the element, so the field name the caller passed becomes the tag.
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		// Capacity three, one entry per field; the primitives are boxed because FieldEntry carries
		// objects.
		ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>(3);
		entries.add(new FieldEntry(kVolumeNumFieldName, new Integer(serializeItem.getVolumeNum())));
		entries.add(new FieldEntry(kSegmentLengthFieldName, new Long(serializeItem.getSegmentLength())));
		entries.add(new FieldEntry(kSegmentFileNameFieldName, serializeItem.getSegmentFileName()));
		// The pauser is passed on so a long serialization can be paused or aborted between fields,
		// which may raise AbortedException before endElement is reached.
		serializeFields(xmlHandler, entries, pauser);
		xmlHandler.endElement("", "", fieldName);
	}
}
