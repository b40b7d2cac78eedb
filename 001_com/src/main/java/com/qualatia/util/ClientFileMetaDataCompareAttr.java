package com.qualatia.util;

/**
 * A metadata attribute that ClientFileMetaData.compare can check. Each constant owns one bit of a
 * BitMask; a constant may also stand for several attributes at once. Platform subclasses add their
 * own attributes with bits from kFirstPlatformBit up.
 */
public class ClientFileMetaDataCompareAttr implements BitMask.Flag
{
	public static final int kFirstPlatformBit = 16;

	public static final ClientFileMetaDataCompareAttr kFileType = new ClientFileMetaDataCompareAttr("fileType", 1 << 0);
	/**
	 * The lengths of the forks (for a symbolic link, its target).
	 */
	public static final ClientFileMetaDataCompareAttr kDataLength = new ClientFileMetaDataCompareAttr("dataLength", 1 << 1);
	public static final ClientFileMetaDataCompareAttr kModifyTime = new ClientFileMetaDataCompareAttr("modifyTime", 1 << 2);
	public static final ClientFileMetaDataCompareAttr kCreateTime = new ClientFileMetaDataCompareAttr("createTime", 1 << 3);
	public static final ClientFileMetaDataCompareAttr kAccessTime = new ClientFileMetaDataCompareAttr("accessTime", 1 << 4);
	public static final ClientFileMetaDataCompareAttr kOwner = new ClientFileMetaDataCompareAttr("owner", 1 << 5);
	public static final ClientFileMetaDataCompareAttr kGroup = new ClientFileMetaDataCompareAttr("group", 1 << 6);
	public static final ClientFileMetaDataCompareAttr kPermissions = new ClientFileMetaDataCompareAttr("permissions", 1 << 7);

	private final String name;
	private final int attrBitMask;

	protected ClientFileMetaDataCompareAttr(String name, int attrBitMask)
	{
		this.name = name;
		this.attrBitMask = attrBitMask;
	}

	@Override
	public int getAttrBitMask()
	{
		return attrBitMask;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
