package com.qualatia.util.macos.macosx.nativeifs;

/**
 * Where an attribute lies in a packed getattrlist buffer. The kernel packs the requested
 * attributes in bit order, 4-byte aligned, after the 4-byte length word: first the common ones,
 * then the file ones (volume and directory attributes are not requested together with these).
 */
public class AttrListUtils
{
	private static final int kLengthWordSize = 4;

	/**
	 * The offset of attr from the start of the buffer (the length word).
	 */
	public static int calculateOffsetOfCommonAttr(MacOSXCommonAttr attr, AttrListFlags flags)
	{
		int offset = kLengthWordSize;
		for (MacOSXCommonAttr curAttr : MacOSXCommonAttr.values())
		{
			if (curAttr == attr)
				return offset;
			if (flags.getCommonAttrs().isSet(curAttr))
				offset += align(curAttr.getSize());
		}
		return offset;
	}

	/**
	 * The offset of a file attribute, which follows all the common ones.
	 */
	public static int calculateOffsetOfFileAttr(MacOSXFileAttr attr, AttrListFlags flags)
	{
		int offset = calculateOffsetOfCommonAttr(null, flags);
		for (MacOSXFileAttr curAttr : MacOSXFileAttr.values())
		{
			if (curAttr == attr)
				return offset;
			if (flags.getFileAttrs().isSet(curAttr))
				offset += align(curAttr.getSize());
		}
		return offset;
	}

	private static int align(int size)
	{
		return (size + 3) & ~3;
	}
}
