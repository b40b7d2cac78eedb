package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;

/**
 * The volume attributes of getattrlist (ATTR_VOL_*) read here. ATTR_VOL_INFO must accompany any
 * of them and adds nothing to the buffer.
 */
public enum MacOSXVolumeAttr implements BitMask.Flag
{
	ATTR_VOL_OBJCOUNT(0x00000100),
	ATTR_VOL_INFO(0x80000000);

	private final int attrBitMask;

	private MacOSXVolumeAttr(int attrBitMask)
	{
		this.attrBitMask = attrBitMask;
	}

	@Override
	public int getAttrBitMask()
	{
		return attrBitMask;
	}
}
