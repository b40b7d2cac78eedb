/*
 * Carries every MacOSXFileMetaData value as public fields for MessagePack, building on the Mac OS
 * fields of the superclass. fillMD writes them back into an existing object, which copyFrom uses.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.macos.MacOSFileMetaDataMsgPack;

import org.msgpack.annotation.Message;

/**
 * Flat message form of MacOSXFileMetaData. It rebuilds an HFS metadata object.
 */
@Message
public class MacOSXFileMetaDataMsgPack extends MacOSFileMetaDataMsgPack
{
	public int fileType;
	public int accessMask;
	public int ownerID;
	public int groupID;
	public int flags;
	public long inodeNum;
	public int linkCount;
	public String symlinkTarget;

	public MacOSXFileMetaDataMsgPack()
	{
	}

	public MacOSXFileMetaDataMsgPack(MacOSXFileMetaData md)
	{
		super(md);
		fileType = md.fileType;
		accessMask = md.accessMask;
		ownerID = md.ownerID;
		groupID = md.groupID;
		flags = md.flags;
		inodeNum = md.inodeNum;
		linkCount = md.linkCount;
		symlinkTarget = md.symlinkTarget;
	}

	/**
	 * Sets the fields directly, so no change flag is set.
	 */
	public void fillMD(MacOSXFileMetaData md)
	{
		super.fillMD(md);
		md.fileType = fileType;
		md.accessMask = accessMask;
		md.ownerID = ownerID;
		md.groupID = groupID;
		md.flags = flags;
		md.inodeNum = inodeNum;
		md.linkCount = linkCount;
		md.symlinkTarget = symlinkTarget;
	}

	/**
	 * Always builds an HFS object, whatever subclass the values came from. The object starts with
	 * no change flags set.
	 */
	@Override
	public MacOSXHFSFileMetaData getObject()
	{
		MacOSXHFSFileMetaData md = new MacOSXHFSFileMetaData();
		fillMD(md);
		return md;
	}
}
