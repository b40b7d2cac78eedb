/*
 * Copies every field of LinuxClientFileMetaData into public fields that the msgpack @Message
 * annotation can pack, and getObject copies them back into a new metadata object. A round trip
 * therefore keeps the type, mode, IDs, length, all four times and the link target.
 */
package com.qualatia.util.linux;

import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;

import org.msgpack.annotation.Message;

/**
 * Flat message form of LinuxClientFileMetaData.
 */
@Message
public class LinuxClientFileMetaDataMsgPack extends ClientFileMetaDataMsgPack
{
	public int fileType;
	public int mode;
	public int ownerID;
	public int groupID;
	public long dataLength;
	public long createTime;
	public long modifyTime;
	public long accessTime;
	public long changeTime;
	public String linkTarget;

	/**
	 * Left empty for the message unpacker, which creates the object first and then fills its
	 * public fields.
	 */
	public LinuxClientFileMetaDataMsgPack()
	{
	}

	public LinuxClientFileMetaDataMsgPack(LinuxClientFileMetaData md)
	{
		fileType = md.fileType;
		mode = md.mode;
		ownerID = md.ownerID;
		groupID = md.groupID;
		dataLength = md.dataLength;
		createTime = md.createTime;
		modifyTime = md.modifyTime;
		accessTime = md.accessTime;
		changeTime = md.changeTime;
		linkTarget = md.linkTarget;
	}

	@Override
	public LinuxClientFileMetaData getObject()
	{
		LinuxClientFileMetaData md = new LinuxClientFileMetaData();
		md.fileType = fileType;
		md.mode = mode;
		md.ownerID = ownerID;
		md.groupID = groupID;
		md.dataLength = dataLength;
		md.createTime = createTime;
		md.modifyTime = modifyTime;
		md.accessTime = accessTime;
		md.changeTime = changeTime;
		md.linkTarget = linkTarget;
		return md;
	}
}
