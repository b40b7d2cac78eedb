/*
 * Seven Mac OS compare attributes each take their own bit from kFirstPlatformBit upward, and two
 * composites OR those bits with 0xff; masks combine with bitwise OR.
 */
package com.qualatia.util.macos;

import com.qualatia.util.ClientFileMetaDataCompareAttr;

/**
 * The Mac OS attributes MacOSFileMetaData.compare checks, on top of the common ones.
 */
public class MacOSClientFileMetaDataCompareAttr extends ClientFileMetaDataCompareAttr
{
	/**
	 * Bits kFirstPlatformBit through kFirstPlatformBit + 6 in order, so the seven never overlap
	 * one another; e.g. kType is 1 << kFirstPlatformBit and kExtendedFinderFlags is 1 <<
	 * (kFirstPlatformBit + 6).
	 */
	public static final MacOSClientFileMetaDataCompareAttr kType = new MacOSClientFileMetaDataCompareAttr("type", 1 << kFirstPlatformBit);
	public static final MacOSClientFileMetaDataCompareAttr kCreator = new MacOSClientFileMetaDataCompareAttr("creator", 1 << (kFirstPlatformBit + 1));
	public static final MacOSClientFileMetaDataCompareAttr kFinderInfo = new MacOSClientFileMetaDataCompareAttr("finderInfo", 1 << (kFirstPlatformBit + 2));
	/**
	 * Left out of kAllExceptChangeTime and added back only in kAll.
	 */
	public static final MacOSClientFileMetaDataCompareAttr kChangeTime = new MacOSClientFileMetaDataCompareAttr("changeTime", 1 << (kFirstPlatformBit + 3));
	public static final MacOSClientFileMetaDataCompareAttr kBackupTime = new MacOSClientFileMetaDataCompareAttr("backupTime", 1 << (kFirstPlatformBit + 4));
	public static final MacOSClientFileMetaDataCompareAttr kFinderFlags = new MacOSClientFileMetaDataCompareAttr("finderFlags", 1 << (kFirstPlatformBit + 5));
	public static final MacOSClientFileMetaDataCompareAttr kExtendedFinderFlags = new MacOSClientFileMetaDataCompareAttr("extendedFinderFlags", 1 << (kFirstPlatformBit + 6));
	/**
	 * Every common and Mac OS attribute but the change time, which the file system sets on each
	 * write.
	 */
	public static final MacOSClientFileMetaDataCompareAttr kAllExceptChangeTime = new MacOSClientFileMetaDataCompareAttr("allExceptChangeTime",
			0xff | kType.getAttrBitMask() | kCreator.getAttrBitMask() | kFinderInfo.getAttrBitMask() | kBackupTime.getAttrBitMask()
			| kFinderFlags.getAttrBitMask() | kExtendedFinderFlags.getAttrBitMask());
	/**
	 * kAllExceptChangeTime plus the change-time bit, that is 0xff and all seven Mac OS bits.
	 */
	public static final MacOSClientFileMetaDataCompareAttr kAll = new MacOSClientFileMetaDataCompareAttr("all",
			kAllExceptChangeTime.getAttrBitMask() | kChangeTime.getAttrBitMask());

	protected MacOSClientFileMetaDataCompareAttr(String name, int attrBitMask)
	{
		super(name, attrBitMask);
	}
}
