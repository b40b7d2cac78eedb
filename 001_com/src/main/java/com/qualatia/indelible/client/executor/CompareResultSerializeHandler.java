/*
 * Writes a CompareResult into SAX XML as one element, named by the caller, that holds up to three
 * child fields: the change status as an integer, then the primary and the secondary file metadata.
 * The static mapping table pairs each child field name with its serializer. The metadata
 * serializers are built by reflection from the class that SystemInfo reports. serializeObject
 * opens the element, builds the field entries, hands them to the inherited serializeFields and
 * then closes the element.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class CompareResultSerializeHandler extends ObjectToXMLSerializer<CompareResult>
{
	public static final String kChangeStatusFieldName = "compareStatus";
	public static final String kPrimaryMetaDataFieldName = "primaryFieldMetaData";
	public static final String kSecondaryMetaDataFieldName = "secondaryFieldMetaData";
	
	/**
	 * Builds a new instance of the metadata serializer class that SystemInfo names. Any failure,
	 * such as a missing class or a constructor error, becomes an InternalError, and because this
	 * runs during static initialization the whole class then fails to load.
	 */
	private static XMLObjectSerializeHandler<?> getNewMetaDataSerializer()
	{
		try
		{
			return (XMLObjectSerializeHandler<?>)(SystemInfo.getSystemInfo()).getMetaDataSerializerClass().newInstance();
		} catch (Throwable t)
		{
			throw new InternalError("Could not instantiate meta data serializer");
		}
	}
	/**
	 * Shared by every instance of this handler, and each metadata field gets its own serializer
	 * instance. These field names must match the names used in getFieldEntries, or the entries
	 * find no serializer.
	 */
	private static XMLObjectSerializeInfo[] mappings = new XMLObjectSerializeInfo[]
			{
				new XMLObjectSerializeInfo(kChangeStatusFieldName, new IntegerSerializeHandler()),
				new XMLObjectSerializeInfo(kPrimaryMetaDataFieldName, getNewMetaDataSerializer()),
				new XMLObjectSerializeInfo(kSecondaryMetaDataFieldName, getNewMetaDataSerializer())
			};
	
	
	public CompareResultSerializeHandler()
	{
		super(mappings);
	}
	
	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, CompareResult objectToSerialize, PauserControlleeIF pauser) throws SAXException, AbortedException, IOException
	{
		xmlHandler.startElement("","", fieldName, new AttributesImpl());
		// The order of the entries in this list sets the order of the child elements in the
		// output.
		ArrayList<FieldEntry> fields = getFieldEntries(objectToSerialize);
		
		serializeFields(xmlHandler, fields, pauser);
		xmlHandler.endElement("", "", fieldName);
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<FieldEntry> getFieldEntries(CompareResult serializeResult)
	{
		ArrayList<FieldEntry> fields = new ArrayList<FieldEntry>();
		// The status is always written, as its integer value; a null change status throws
		// NullPointerException here.
		fields.add(new FieldEntry(kChangeStatusFieldName, serializeResult.getChangeStatus().getValue()));
		
		ClientFileMetaData primaryMetaData = serializeResult.getPrimaryMetaData();
		// Missing metadata leaves out the child element entirely instead of writing an empty one,
		// so a result with only primary metadata produces two children.
		if (primaryMetaData != null)
			fields.add(new FieldEntry(kPrimaryMetaDataFieldName, primaryMetaData));
		ClientFileMetaData secondaryMetaData = serializeResult.getSecondaryMetaData();
		if (secondaryMetaData != null)
			fields.add(new FieldEntry(kSecondaryMetaDataFieldName, secondaryMetaData));
		return fields;
	}
}
