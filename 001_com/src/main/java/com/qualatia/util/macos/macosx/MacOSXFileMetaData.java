/*
 * Holds a Mac OS X file's metadata, filled from a getattrlist result buffer or taken from another
 * metadata object, and compared, copied and described as text. setFromAttrListBuf sets fields
 * directly and then clears the change record, so freshly read values count as unchanged. The
 * public setters of owner, group, permissions and flags set a change flag only when the value
 * really differs. A writer can therefore read a file, apply setFromMetaData with the wanted
 * values, and write back only what is flagged. Copies go through MacOSXFileMetaDataMsgPack, whose
 * fillMD sets no flags, so copyFrom restores the flags itself.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitMask;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.linux.LinuxUser;
import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.macosx.nativeifs.AttrListFlags;
import com.qualatia.util.macos.macosx.nativeifs.AttrListUtils;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXCommonAttr;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXFileAttr;

/**
 * Metadata of a file on Mac OS X: the Mac OS part plus the BSD file type, owner, group,
 * permissions, file flags, inode number, link count and a symbolic link's target. Like the Mac OS
 * part, the owner, group, permissions and flags remember whether they changed since the last
 * clearChangeRecord, so only changes are written back.
 */
public abstract class MacOSXFileMetaData extends MacOSFileMetaData
{
	private static final long serialVersionUID = 5306526471238337781L;

	/**
	 * What getattrlist is asked for to fill in this class.
	 */
	public static final AttrListFlags macOSXMDBaseAttrs = new AttrListFlags(new BitMask<MacOSXCommonAttr>(
			MacOSXCommonAttr.ATTR_CMN_OBJTYPE, MacOSXCommonAttr.ATTR_CMN_CRTIME, MacOSXCommonAttr.ATTR_CMN_MODTIME,
			MacOSXCommonAttr.ATTR_CMN_ACCTIME, MacOSXCommonAttr.ATTR_CMN_FNDRINFO, MacOSXCommonAttr.ATTR_CMN_OWNERID,
			MacOSXCommonAttr.ATTR_CMN_GRPID, MacOSXCommonAttr.ATTR_CMN_ACCESSMASK, MacOSXCommonAttr.ATTR_CMN_FLAGS,
			MacOSXCommonAttr.ATTR_CMN_FILEID),
			new BitMask<>(0),
			new BitMask<>(0),
			new BitMask<MacOSXFileAttr>(MacOSXFileAttr.ATTR_FILE_LINKCOUNT, MacOSXFileAttr.ATTR_FILE_DATALENGTH, MacOSXFileAttr.ATTR_FILE_RSRCLENGTH),
			new BitMask<>(0));

	/**
	 * The object type from ATTR_CMN_OBJTYPE; isDirectory and the file-attribute step of
	 * setFromAttrListBuf both test it against kTypeDirectory.
	 */
	protected int fileType;
	protected int accessMask;
	protected int ownerID;
	protected int groupID;
	protected int flags;
	protected long inodeNum;
	/**
	 * Starts at 1 because setFromAttrListBuf reads no link count for a directory, so a directory
	 * keeps this value.
	 */
	protected int linkCount = 1;
	protected String symlinkTarget;
	/**
	 * Set by the setters when a value changes, and cleared by clearChangeRecord.
	 */
	protected boolean accessMaskChanged;
	protected boolean ownerIDChanged;
	protected boolean groupIDChanged;
	protected boolean flagsChanged;

	/**
	 * Registers the XML parse and serialize handlers for this class in fields of the superclass.
	 */
	static
	{
		xmlParserClass = MacOSXFileMetaDataParseHandler.class;
		xmlSerializerClass = MacOSXFileMetaDataSerializeHandler.class;
	}

	public abstract MacOSXFileMetaDataProperties getProperties();

	@Override
	public boolean isDirectory()
	{
		return fileType == kTypeDirectory;
	}

	@Override
	public int getFileType()
	{
		return fileType;
	}

	public void setFileType(int fileType)
	{
		this.fileType = fileType;
	}

	/**
	 * The permission bits (07777), without the file type.
	 */
	public int getAccessMask()
	{
		return accessMask;
	}

	/**
	 * Only the permission bits are kept, so 0100755 is stored as 0755. Setting the value already
	 * held leaves accessMaskChanged as it was.
	 */
	public void setAccessMask(int newAccessMask)
	{
		newAccessMask &= 07777;
		if (newAccessMask != accessMask)
		{
			accessMask = newAccessMask;
			accessMaskChanged = true;
		}
	}

	public int getOwnerID()
	{
		return ownerID;
	}

	public void setOwnerID(int newOwnerID)
	{
		if (newOwnerID != ownerID)
		{
			ownerID = newOwnerID;
			ownerIDChanged = true;
		}
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int newGroupID)
	{
		if (newGroupID != groupID)
		{
			groupID = newGroupID;
			groupIDChanged = true;
		}
	}

	/**
	 * The BSD file flags (st_flags), such as UF_IMMUTABLE.
	 */
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int newFlags)
	{
		if (newFlags != flags)
		{
			flags = newFlags;
			flagsChanged = true;
		}
	}

	public long getInodeNum()
	{
		return inodeNum;
	}

	public int getLinkCount()
	{
		return linkCount;
	}

	/**
	 * What a symbolic link points to; null for anything else.
	 */
	public String getSymlinkTarget()
	{
		return symlinkTarget;
	}

	public void setSymlinkTarget(String symlinkTarget)
	{
		this.symlinkTarget = symlinkTarget;
	}

	/**
	 * The owning user; null if the owner ID belongs to no account here.
	 */
	public User getOwner()
	{
		try
		{
			return SystemInfo.getSystemInfo().getUserInfoForUID(ownerID);
		}
		catch (UserNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * A user of another type is looked up again by user name, which throws UserNotFoundException
	 * if no local account has that name. The group is set from that user's primary GID as well as
	 * the owner.
	 */
	@Override
	public void setOwner(User newOwner) throws UserNotFoundException
	{
		if (!(newOwner instanceof LinuxUser))
			newOwner = SystemInfo.getSystemInfo().getUserInfoForName(newOwner.getUserName());
		setOwnerID(((LinuxUser)newOwner).getUID());
		setGroupID(((LinuxUser)newOwner).getGID());
	}

	/**
	 * This replaces the whole mask, so 0755 becomes 0400 and is marked changed.
	 */
	@Override
	public void setOwnerReadOnly()
	{
		setAccessMask(0400);
	}

	@Override
	public MacOSXFileMetaDataMsgPack getMDMsgPack()
	{
		return new MacOSXFileMetaDataMsgPack(this);
	}

	/**
	 * Takes the values of newData through the setters, so whatever differs is marked changed.
	 */
	@Override
	public void setFromMetaData(MacOSFileMetaData newData)
	{
		super.setFromMetaData(newData);
		// Metadata of another kind sets only the Mac OS part, and leaves the BSD fields and their
		// flags untouched.
		if (newData instanceof MacOSXFileMetaData)
		{
			MacOSXFileMetaData newXData = (MacOSXFileMetaData)newData;
			setAccessMask(newXData.accessMask);
			setOwnerID(newXData.ownerID);
			setGroupID(newXData.groupID);
			setFlags(newXData.flags);
		}
	}

	/**
	 * Reads the attributes of macOSXMDBaseAttrs that requestedFlags holds from the packed buffer at
	 * offset, then clears the change record. File attributes are there only for non-directories.
	 */
	public void setFromAttrListBuf(byte [] attrListBuf, int offset, AttrListFlags requestedFlags)
	{
		// Each attribute's offset is worked out from the full set of requestedFlags, because
		// getattrlist packs only the attributes that were asked for. The same flags must therefore
		// be given here as in the call that filled the buffer.
		BitMask<MacOSXCommonAttr> common = requestedFlags.getCommonAttrs();
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_OBJTYPE))
			fileType = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_OBJTYPE, requestedFlags));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_CRTIME))
			setCreateTime(new MacOSXDate(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_CRTIME, requestedFlags)));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_MODTIME))
			setModifyTime(new MacOSXDate(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_MODTIME, requestedFlags)));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_ACCTIME))
			setAccessTime(new MacOSXDate(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_ACCTIME, requestedFlags)));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_FNDRINFO))
		{
			// Copied out into a new array, so the metadata never shares the caller's buffer.
			byte [] newFinderInfo = new byte[kFinderInfoLen];
			System.arraycopy(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_FNDRINFO, requestedFlags), newFinderInfo, 0, kFinderInfoLen);
			setFinderInfo(newFinderInfo);
		}
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_OWNERID))
			ownerID = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_OWNERID, requestedFlags));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_GRPID))
			groupID = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_GRPID, requestedFlags));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_ACCESSMASK))
			accessMask = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_ACCESSMASK, requestedFlags)) & 07777;
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_FLAGS))
			flags = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_FLAGS, requestedFlags));
		if (common.isSet(MacOSXCommonAttr.ATTR_CMN_FILEID))
			inodeNum = BitTwiddle.nativeByteArrayToLong(attrListBuf, offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_FILEID, requestedFlags));
		// Not requested for directories, so for a directory these offsets would point past the
		// data that was returned.
		if (fileType != kTypeDirectory)
		{
			BitMask<MacOSXFileAttr> file = requestedFlags.getFileAttrs();
			if (file.isSet(MacOSXFileAttr.ATTR_FILE_LINKCOUNT))
				linkCount = BitTwiddle.nativeByteArrayToInt(attrListBuf, offset + AttrListUtils.calculateOffsetOfFileAttr(MacOSXFileAttr.ATTR_FILE_LINKCOUNT, requestedFlags));
			if (file.isSet(MacOSXFileAttr.ATTR_FILE_DATALENGTH))
				dataLength = BitTwiddle.nativeByteArrayToLong(attrListBuf, offset + AttrListUtils.calculateOffsetOfFileAttr(MacOSXFileAttr.ATTR_FILE_DATALENGTH, requestedFlags));
			if (file.isSet(MacOSXFileAttr.ATTR_FILE_RSRCLENGTH))
				rsrcLength = BitTwiddle.nativeByteArrayToLong(attrListBuf, offset + AttrListUtils.calculateOffsetOfFileAttr(MacOSXFileAttr.ATTR_FILE_RSRCLENGTH, requestedFlags));
		}
		// The time and Finder info setters above may have marked changes. Clearing here makes
		// every value read from the file count as unchanged.
		clearChangeRecord();
	}

	@Override
	protected void clearChangeRecord()
	{
		super.clearChangeRecord();
		accessMaskChanged = false;
		ownerIDChanged = false;
		groupIDChanged = false;
		flagsChanged = false;
	}

	/**
	 * Copies every value of other, change flags included.
	 */
	void copyFrom(MacOSXFileMetaData other)
	{
		// fillMD sets fields without touching change flags, so the flags are copied one by one
		// below to carry other's record over.
		MacOSXFileMetaDataMsgPack values = new MacOSXFileMetaDataMsgPack(other);
		values.fillMD(this);
		// Gives this object an array of its own, so setting Finder info here cannot alter other
		// through a shared array.
		finderInfo = finderInfo.clone();
		createTimeChanged = other.createTimeChanged;
		modifyTimeChanged = other.modifyTimeChanged;
		changeTimeChanged = other.changeTimeChanged;
		accessTimeChanged = other.accessTimeChanged;
		backupTimeChanged = other.backupTimeChanged;
		finderInfoChanged = other.finderInfoChanged;
		accessMaskChanged = other.accessMaskChanged;
		ownerIDChanged = other.ownerIDChanged;
		groupIDChanged = other.groupIDChanged;
		flagsChanged = other.flagsChanged;
	}

	/**
	 * The Finder info is copied too, so the clone's setters don't write through to this object.
	 */
	@Override
	public MacOSXFileMetaData clone()
	{
		MacOSXFileMetaData returnMD = (MacOSXFileMetaData)super.clone();
		returnMD.finderInfo = finderInfo.clone();
		return returnMD;
	}

	@Override
	public boolean looseEquals(ClientFileMetaData otherMD)
	{
		if (!super.looseEquals(otherMD) || !(otherMD instanceof MacOSXFileMetaData))
			return false;
		MacOSXFileMetaData other = (MacOSXFileMetaData)otherMD;
		// symlinkTarget is compared null-safely: two nulls are equal, and a null never equals a
		// string.
		return fileType == other.fileType && accessMask == other.accessMask && ownerID == other.ownerID
				&& groupID == other.groupID && flags == other.flags
				&& (symlinkTarget == null ? other.symlinkTarget == null : symlinkTarget.equals(other.symlinkTarget));
	}

	@Override
	public boolean compare(ClientFileMetaData checkMD, BitMask<ClientFileMetaDataCompareAttr> compareAttrs)
	{
		if (!super.compare(checkMD, compareAttrs))
			return false;
		// A checkMD of another kind passes once the superclass comparison has passed, since it has
		// no owner, group or mask to check.
		if (checkMD instanceof MacOSXFileMetaData)
		{
			MacOSXFileMetaData checkXMD = (MacOSXFileMetaData)checkMD;
			if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kOwner) && checkXMD.ownerID != ownerID)
				return false;
			if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kGroup) && checkXMD.groupID != groupID)
				return false;
			if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kPermissions) && checkXMD.accessMask != accessMask)
				return false;
		}
		return true;
	}

	@Override
	protected StringBuffer getInfoStringBuffer()
	{
		StringBuffer returnBuffer = super.getInfoStringBuffer();
		// Goes in just before the last character of the superclass string. The mask is written in
		// octal and the flags in hex, so a mask of 0755 and flags of 0x20 give
		// ",am=755,...,fl=20".
		returnBuffer.insert(returnBuffer.length() - 1, ",ft="+fileType+",am="+Integer.toOctalString(accessMask)+",o="+ownerID+",g="+groupID
				+",fl="+Integer.toHexString(flags)+",i="+inodeNum+(symlinkTarget != null ? ",st="+symlinkTarget : ""));
		return returnBuffer;
	}
}
