/*
 * Serializes MacOSXFileMetaData to XML. It takes the Mac OS fields from the superclass and appends
 * the six int fields, the inode number and the symbolic link target. Its constructor hands the
 * extra mappings to the superclass, and getFieldEntries supplies the matching values under the
 * same names.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.MacOSFileMetaDataSerializeHandler;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.util.ArrayList;

/**
 * Writes a MacOSXFileMetaData: the Mac OS fields, then the BSD ones.
 */
public class MacOSXFileMetaDataSerializeHandler extends MacOSFileMetaDataSerializeHandler
{
	/**
	 * Package-visible, so MacOSXFileMetaDataParseHandler maps the same names and a renamed field
	 * stays readable.
	 */
	static final String [] kIntFields = {"fileType", "accessMask", "ownerID", "groupID", "flags", "linkCount"};

	/**
	 * Mappings run in the order of kIntFields, then inodeNum, then symlinkTarget. This matches the
	 * order in which getFieldEntries adds the values.
	 */
	private static XMLObjectSerializeInfo [] getXMappings()
	{
		ArrayList<XMLObjectSerializeInfo> mappings = new ArrayList<XMLObjectSerializeInfo>();
		for (String curField : kIntFields)
			mappings.add(new XMLObjectSerializeInfo(curField, new IntegerSerializeHandler()));
		mappings.add(new XMLObjectSerializeInfo("inodeNum", new LongSerializeHandler()));
		mappings.add(new XMLObjectSerializeInfo("symlinkTarget", new EncodedStringSerializeHandler()));
		return mappings.toArray(new XMLObjectSerializeInfo[mappings.size()]);
	}

	public MacOSXFileMetaDataSerializeHandler()
	{
		super(getXMappings());
	}

	@Override
	protected ArrayList<FieldEntry> getFieldEntries(MacOSFileMetaData md)
	{
		ArrayList<FieldEntry> entries = super.getFieldEntries(md);
		// Metadata of another kind gets only the Mac OS entries from the superclass.
		if (md instanceof MacOSXFileMetaData)
		{
			MacOSXFileMetaData xmd = (MacOSXFileMetaData)md;
			entries.add(new FieldEntry("fileType", xmd.fileType));
			entries.add(new FieldEntry("accessMask", xmd.accessMask));
			entries.add(new FieldEntry("ownerID", xmd.ownerID));
			entries.add(new FieldEntry("groupID", xmd.groupID));
			entries.add(new FieldEntry("flags", xmd.flags));
			entries.add(new FieldEntry("linkCount", xmd.linkCount));
			entries.add(new FieldEntry("inodeNum", xmd.inodeNum));
			// symlinkTarget is null for anything but a symbolic link, and the entry is added
			// anyway.
			entries.add(new FieldEntry("symlinkTarget", xmd.symlinkTarget));
		}
		return entries;
	}
}
