/*
 * Parses the XML written by MacOSXFileMetaDataSerializeHandler into a new MacOSXHFSFileMetaData.
 * It uses the field names of that handler's kIntFields, so the two stay in step. Fields missing
 * from the XML default to 0 or null.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.macos.MacOSFileMetaDataParseHandler;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

import java.util.ArrayList;

/**
 * Reads what MacOSXFileMetaDataSerializeHandler writes, as an HFS metadata object. No element at
 * all gives null.
 */
public class MacOSXFileMetaDataParseHandler extends MacOSFileMetaDataParseHandler
{
	@Override
	protected ArrayList<XMLFieldParseInfo> setupMappings()
	{
		ArrayList<XMLFieldParseInfo> mappingList = super.setupMappings();
		for (String curField : MacOSXFileMetaDataSerializeHandler.kIntFields)
			mappingList.add(new XMLFieldParseInfo(curField, new IntegerParseHandler(), false));
		mappingList.add(new XMLFieldParseInfo("inodeNum", new LongParseHandler(), false));
		mappingList.add(new XMLFieldParseInfo("symlinkTarget", new EncodedStringParseHandler(), false));
		return mappingList;
	}

	private int getInt(String fieldName)
	{
		Object value = returnValues.get(fieldName);
		// A field absent from the input gives 0, so a missing linkCount comes out as 0 and not the
		// class default of 1.
		return value != null ? (Integer)value : 0;
	}

	@Override
	public MacOSXHFSFileMetaData getValue()
	{
		if (!wasParsed())
			return null;
		MacOSXHFSFileMetaData md = new MacOSXHFSFileMetaData();
		// The Mac OS fields are filled first, and the BSD fields are then set directly, so no
		// change flag is set.
		fillInMD(md);
		md.fileType = getInt("fileType");
		md.accessMask = getInt("accessMask");
		md.ownerID = getInt("ownerID");
		md.groupID = getInt("groupID");
		md.flags = getInt("flags");
		md.linkCount = getInt("linkCount");
		Object inodeNum = returnValues.get("inodeNum");
		// Kept apart from getInt because it is parsed as a Long, and unboxing it as an Integer
		// would fail.
		md.inodeNum = inodeNum != null ? (Long)inodeNum : 0L;
		md.symlinkTarget = (String)returnValues.get("symlinkTarget");
		return md;
	}
}
