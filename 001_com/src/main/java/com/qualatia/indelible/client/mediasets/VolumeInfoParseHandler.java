/*
 * Rebuilds a VolumeInfo from XML. It registers one sub-handler each for the id, name and allocated
 * fields, keyed by the names VolumeInfoSerializeHandler writes, and builds the object from their
 * parsed values.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.oid.OIDXMLParseHandler;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.BooleanParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;

/**
 * <p>Manages parsing information from the XML and creating a VolumeInfo from it </p>
 * <p>The XML representation holds the id, name and allocated fields.</p>
 *
 */
public class VolumeInfoParseHandler  extends XMLToObjectHandler<VolumeInfo>
{
	/**
	 * One handler per serialized field; their values are read only when getValue assembles the
	 * result.
	 */
	OIDXMLParseHandler idParseHandler;
	EncodedStringParseHandler nameParseHandler;
	BooleanParseHandler allocatedParseHandler;

	public VolumeInfoParseHandler()
	{
		idParseHandler = new OIDXMLParseHandler();
		nameParseHandler = new EncodedStringParseHandler();
		allocatedParseHandler = new BooleanParseHandler();
		XMLFieldParseInfo[] fieldMappings = new XMLFieldParseInfo []
			{
				new XMLFieldParseInfo(VolumeInfoSerializeHandler.kMediaIDFieldName, idParseHandler, false),
				new XMLFieldParseInfo(VolumeInfoSerializeHandler.kMediaNameFieldName, nameParseHandler, false),
				new XMLFieldParseInfo(VolumeInfoSerializeHandler.kAllocatedFieldName, allocatedParseHandler, false)
			};
		setMappings(fieldMappings);
	}

	public VolumeInfo getObject()
	{
		// Each call builds a new VolumeInfo from the handlers' current values.
		return getValue();
	}
	
	public VolumeInfo getValue() 
	{
		// The name constructor leaves the volume null. The ID and allocated flag are then set
		// straight from the parsed values, skipping setNewOID and setAllocated, so a volume read
		// back keeps its stored ID and flag.
		VolumeInfo returnInfo = new VolumeInfo(nameParseHandler.getValue());
		returnInfo.mediaID = (MediaID) idParseHandler.getValue();
		returnInfo.allocated = allocatedParseHandler.getValue();
		return returnInfo;
	}
}
