/*
 * Writes a DiscInfo as one XML element with four children: the disc number, the last-volume flag,
 * the disc's volume info and the other volumes as an array. DiscInfoParseHandler reads them back
 * using the same name constants. Every field is written each time, and the static mappings tell
 * the base class's serializeFields which serializer converts each value.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.client.mediasets.VolumeInfoSerializeHandler;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.ArraySerializeHandler;
import com.qualatia.util.xmlserial.serializers.BooleanSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DiscInfoSerializeHandler extends ObjectToXMLSerializer<DiscInfo>
{
	public static final String kDiscNumberFieldName = "discNumber";
	public static final String kLastVolumeFieldName = "lastVolume";
	/**
	 * The same name serves both the single volume field and each item inside the other-volume
	 * array.
	 */
	public static final String kVolumeInfo = "volumeInfo";
	public static final String kOtherVolumeInfo = "otherVolumeInfo";
    /**
     * One shared, empty attribute set, so elements carry no attributes.
     */
    private static final AttributesImpl attrs = new AttributesImpl();
    private static XMLObjectSerializeInfo [] fieldMappings = 
    {
    	new XMLObjectSerializeInfo(kDiscNumberFieldName, new IntegerSerializeHandler()),
    	new XMLObjectSerializeInfo(kLastVolumeFieldName, new BooleanSerializeHandler()),
    	new XMLObjectSerializeInfo(kVolumeInfo, new VolumeInfoSerializeHandler()),
    	new XMLObjectSerializeInfo(kOtherVolumeInfo, new ArraySerializeHandler<VolumeInfo>(kVolumeInfo, new VolumeInfoSerializeHandler())),
    };
	
	

	public DiscInfoSerializeHandler()
	{
		super(fieldMappings);
	}
	
	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler,
			DiscInfo discInfoToSerialize, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException {
		// The pauser is checked only inside serializeFields, after this start element has been
		// written.
		xmlHandler.startElement("", "", fieldName, attrs);
		
		FieldEntry [] fieldEntries = new FieldEntry[]{new FieldEntry(kDiscNumberFieldName, discInfoToSerialize.getDiscNumber()),
													  new FieldEntry(kLastVolumeFieldName, discInfoToSerialize.isLastVolume()),
													  new FieldEntry(kVolumeInfo, discInfoToSerialize.getInfo()),
													  new FieldEntry(kOtherVolumeInfo, discInfoToSerialize.getOtherVolumes())};
		super.serializeFields(xmlHandler, fieldEntries, pauser);
		xmlHandler.endElement("", "", fieldName);

	}

}
