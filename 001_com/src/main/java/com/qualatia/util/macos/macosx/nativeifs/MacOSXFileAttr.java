package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;

/**
 * The file attributes of getattrlist (ATTR_FILE_*) read here, in bit order, with their packed
 * sizes.
 */
public enum MacOSXFileAttr implements BitMask.Flag
{
	ATTR_FILE_LINKCOUNT(0x00000001, 4),
	ATTR_FILE_TOTALSIZE(0x00000002, 8),
	ATTR_FILE_DATALENGTH(0x00000200, 8),
	ATTR_FILE_RSRCLENGTH(0x00001000, 8);

	private final int attrBitMask;
	private final int size;

	private MacOSXFileAttr(int attrBitMask, int size)
	{
		this.attrBitMask = attrBitMask;
		this.size = size;
	}

	@Override
	public int getAttrBitMask()
	{
		return attrBitMask;
	}

	public int getSize()
	{
		return size;
	}
}
