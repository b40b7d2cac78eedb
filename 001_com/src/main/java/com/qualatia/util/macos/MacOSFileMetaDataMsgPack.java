/*
 * A flat copy of MacOSFileMetaData with public fields for MessagePack, whose @Message annotation
 * marks it for field-by-field serialization; dates travel as millisecond counts. The copy
 * constructor fills it from an instance, and fillMD writes it back into one.
 */
package com.qualatia.util.macos;

import com.qualatia.util.macos.macosx.MacOSXDate;
import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;

import org.msgpack.annotation.Message;

@Message
public abstract class MacOSFileMetaDataMsgPack extends ClientFileMetaDataMsgPack
{
	public long dataLength;			// Data fork length
	public long rsrcLength;			// Resource fork length
	public int type;				// Four character OSType
	public int creator;			// Four character OSCreator
	public int script;			// File's script ala kTextEncodingMacRoman
	public short finderFlags;
	public short extendedFinderFlags;
	public long createTime;			
	public long modifyTime;			
	public long changeTime;			
	public long accessTime;			
	public long backupTime;
	public byte [] finderInfo;
	public MacOSFileMetaDataMsgPack()
	{
		
	}
	
	public MacOSFileMetaDataMsgPack(MacOSFileMetaData md)
	{
		dataLength = md.dataLength;
		rsrcLength = md.rsrcLength;
		type = md.type;
		creator = md.creator;
		script = md.script;
		finderFlags = md.finderFlags;
		extendedFinderFlags = md.extendedFinderFlags;
		// A null date leaves the field at 0, so after fillMD it returns as a date of 0 ms, not as
		// null.
		if (md.createTime != null)
			createTime = md.createTime.getTime();
		if (md.modifyTime != null)
			modifyTime = md.modifyTime.getTime();
		if (md.changeTime != null)
			changeTime = md.changeTime.getTime();
		if (md.accessTime != null)
			accessTime = md.accessTime.getTime();
		if (md.backupTime != null)
			backupTime = md.backupTime.getTime();
		finderInfo = md.finderInfo;
	}
	
	public void fillMD(MacOSFileMetaData fillMD)
	{
		// Fields are assigned directly, so no changed flag is raised, and finderInfo is shared by
		// reference rather than copied.
		fillMD.dataLength = dataLength;
		fillMD.rsrcLength = rsrcLength;
		fillMD.type = type;
		fillMD.creator = creator;
		fillMD.script = script;
		fillMD.finderFlags = finderFlags;
		fillMD.extendedFinderFlags = extendedFinderFlags;
		fillMD.createTime = new MacOSXDate(createTime);
		fillMD.modifyTime = new MacOSXDate(modifyTime);
		fillMD.changeTime = new MacOSXDate(changeTime);
		fillMD.accessTime = new MacOSXDate(accessTime);
		fillMD.backupTime = new MacOSXDate(backupTime);
		fillMD.finderInfo = finderInfo;
	}
}
