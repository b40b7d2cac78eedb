/*
 * Registers one parse mapping for each field name that LinuxClientFileMetaDataSerializeHandler
 * declares: integer handlers for the four int fields, long handlers for the five long fields and
 * an encoded-string handler for the link target. getObject then builds a metadata object from the
 * parsed values kept in returnValues. Because the names come from the serializer's arrays, adding
 * a name there adds its mapping here, but getObject has to be extended by hand.
 */
package com.qualatia.util.linux;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

import java.util.ArrayList;

/**
 * Reads what LinuxClientFileMetaDataSerializeHandler writes. A missing field reads as 0 (null for
 * the link target); no element at all gives null.
 */
public class LinuxClientFileMetaDataParseHandler extends XMLToObjectHandler<LinuxClientFileMetaData>
{
	public LinuxClientFileMetaDataParseHandler()
	{
		ArrayList<XMLFieldParseInfo> mappings = new ArrayList<XMLFieldParseInfo>();
		for (String curField : LinuxClientFileMetaDataSerializeHandler.kIntFields)
			mappings.add(new XMLFieldParseInfo(curField, new IntegerParseHandler(), false));
		for (String curField : LinuxClientFileMetaDataSerializeHandler.kLongFields)
			mappings.add(new XMLFieldParseInfo(curField, new LongParseHandler(), false));
		mappings.add(new XMLFieldParseInfo(LinuxClientFileMetaDataSerializeHandler.kLinkTargetField, new EncodedStringParseHandler(), false));
		setMappings(mappings.toArray(new XMLFieldParseInfo[mappings.size()]));
	}

	/**
	 * Gives 0 when returnValues yields null for the field, as it does for one missing from the
	 * element; a present value is cast, so it has to come from the handler registered for that
	 * name.
	 */
	private int getInt(String fieldName)
	{
		Object value = returnValues.get(fieldName);
		return value != null ? (Integer)value : 0;
	}

	private long getLong(String fieldName)
	{
		Object value = returnValues.get(fieldName);
		return value != null ? (Long)value : 0L;
	}

	@Override
	public LinuxClientFileMetaData getObject()
	{
		if (!wasParsed())
			return null;
		LinuxClientFileMetaData md = new LinuxClientFileMetaData();
		md.fileType = getInt("fileType");
		md.mode = getInt("mode");
		md.ownerID = getInt("ownerID");
		md.groupID = getInt("groupID");
		md.dataLength = getLong("dataLength");
		md.createTime = getLong("createTime");
		md.modifyTime = getLong("modifyTime");
		md.accessTime = getLong("accessTime");
		md.changeTime = getLong("changeTime");
		md.linkTarget = (String)returnValues.get(LinuxClientFileMetaDataSerializeHandler.kLinkTargetField);
		return md;
	}
}
