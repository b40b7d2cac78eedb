package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;
import com.qualatia.util.macos.macosx.MacOSXDate;

/**
 * The common attributes of getattrlist (ATTR_CMN_*), in bit order, with the size each takes in a
 * packed attribute buffer. A name takes an attrreference whose text follows the fixed part.
 */
public enum MacOSXCommonAttr implements BitMask.Flag
{
	ATTR_CMN_NAME(0x00000001, 8),
	ATTR_CMN_DEVID(0x00000002, 4),
	ATTR_CMN_FSID(0x00000004, 8),
	ATTR_CMN_OBJTYPE(0x00000008, 4),
	ATTR_CMN_OBJTAG(0x00000010, 4),
	ATTR_CMN_OBJID(0x00000020, 8),
	ATTR_CMN_OBJPERMANENTID(0x00000040, 8),
	ATTR_CMN_PAROBJID(0x00000080, 8),
	ATTR_CMN_SCRIPT(0x00000100, 4),
	ATTR_CMN_CRTIME(0x00000200, MacOSXDate.kMacOSXDateSize),
	ATTR_CMN_MODTIME(0x00000400, MacOSXDate.kMacOSXDateSize),
	ATTR_CMN_CHGTIME(0x00000800, MacOSXDate.kMacOSXDateSize),
	ATTR_CMN_ACCTIME(0x00001000, MacOSXDate.kMacOSXDateSize),
	ATTR_CMN_BKUPTIME(0x00002000, MacOSXDate.kMacOSXDateSize),
	ATTR_CMN_FNDRINFO(0x00004000, 32),
	ATTR_CMN_OWNERID(0x00008000, 4),
	ATTR_CMN_GRPID(0x00010000, 4),
	ATTR_CMN_ACCESSMASK(0x00020000, 4),
	ATTR_CMN_FLAGS(0x00040000, 4),
	ATTR_CMN_USERACCESS(0x00200000, 4),
	ATTR_CMN_FILEID(0x02000000, 8);

	private final int attrBitMask;
	private final int size;

	private MacOSXCommonAttr(int attrBitMask, int size)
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
