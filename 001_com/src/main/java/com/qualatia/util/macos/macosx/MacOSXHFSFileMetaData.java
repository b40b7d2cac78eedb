/*
 * Holds HFS file metadata and moves it to and from native attribute-list byte buffers.
 * setCommonData checks a common-attribute buffer's length prefix, then updateFromCommonData copies
 * the Finder type, creator and flags, five timestamps and the 32-byte Finder info, and clears the
 * change record. setFileData loads the data and resource fork lengths the same way.
 * getHFSCommonData goes the other way: it packs only changed, supported attributes into a caller
 * buffer and returns the mask of those written. setFromAttrListBuf reads the backup and change
 * times before passing the rest to the superclass.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitMask;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.macos.macosx.nativeifs.AttrListFlags;
import com.qualatia.util.macos.macosx.nativeifs.AttrListUtils;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXCommonAttr;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXFileAttr;

import java.io.Serializable;

public class MacOSXHFSFileMetaData extends MacOSXFileMetaData implements Serializable
{
	static final long serialVersionUID = -1578516475992206733L;
	
	/**
	 * Read-layout offsets used by updateFromCommonData; offset 0 holds the 4-byte length that
	 * setCommonData checks. The timestamps are contiguous, each kMacOSXDateSize bytes: create at
	 * 52, modify at 52 plus one date size, and so on through backup, with Finder info after them.
	 */
	private static final int kDevIDOffset = 4;
	 private static final int kFSIDOffset = 8;
	 private static final int kObjTypeOffset = 16;
	 private static final int kObjTagOffset = 20;
	 private static final int kObjIDOffset = 24;
	 private static final int kObjPermIDOffset = 32;
	 private static final int kParObjIDOffset = 40;
	 private static final int kScriptOffset = 48;
	 private static final int kCreateTimeOffset = 52;
	 private static final int kModifyTimeOffset = kCreateTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kChangeTimeOffset = kModifyTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kAccessTimeOffset = kChangeTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kBackupTimeOffset = kAccessTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kFinderInfoOffset = kBackupTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kOwnerIDOffset = kFinderInfoOffset + 32;
	 private static final int kGroupIDOffset = kOwnerIDOffset + 4;
	 private static final int kAccessMaskOffset = kGroupIDOffset + 4;
	 private static final int kFlagsOffset = kAccessMaskOffset + 4;
	 private static final int kUserAccessOffset = kFlagsOffset + 4;
    /**
     * Fields inside the 32-byte Finder info: 4-byte type at its start, creator at +4, 2-byte
     * Finder flags at +8, location at +10 and folder at +14.
     */
    private static final int kTypeOffset = kFinderInfoOffset;
    private static final int kCreatorOffset = kTypeOffset + 4;
    private static final int kFinderFlagsOffset = kCreatorOffset + 4;
    private static final int kFinderLocationOffset = kFinderFlagsOffset + 2;
    private static final int kFinderFolderOffset = kFinderLocationOffset + 4;
	 /**
	  * Expected total length of the common buffer: 144 on a 32-bit VM and 184 otherwise.
	  * setCommonData rejects any buffer whose length prefix differs from this.
	  */
	 private static final int kCommonLen = SystemInfo.is32BitVM() ? 144 : 184;

    /**
     * File-attribute buffer: a 4-byte length, then two 8-byte lengths at 4 and 12. The end offset
     * 4+8+8=20 is also the exact length prefix that setFileData requires.
     */
    private static final int kFileDataLengthOffset = 4;
    private static final int kFileRsrcLengthOffset = kFileDataLengthOffset + 8;
    private static final int kFileAttrLenOffset = kFileRsrcLengthOffset + 8;
    
    /**
     * Write layout with no length prefix. These offsets are the furthest each field can sit;
     * getHFSCommonData packs fields with no gaps, so a skipped field moves later ones forward.
     * kSetCommonLen is the minimum buffer size it accepts.
     */
    private static final int kSetCreateTimeOffset = 0;
	 private static final int kSetModifyTimeOffset = kSetCreateTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kSetChangeTimeOffset = kSetModifyTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kSetAccessTimeOffset = kSetChangeTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kSetBackupTimeOffset = kSetAccessTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kSetFinderInfoOffset = kSetBackupTimeOffset + MacOSXDate.kMacOSXDateSize;
	 private static final int kSetOwnerIDOffset = kSetFinderInfoOffset + 32;
	 private static final int kSetGroupIDOffset = kSetOwnerIDOffset + 4;
	 private static final int kSetAccessMaskOffset = kSetGroupIDOffset + 4;
	 private static final int kSetFlagsOffset = kSetAccessMaskOffset + 4;
	 private static final int kSetUserAccessOffset = kSetFlagsOffset + 4;
	 public static final int kSetCommonLen = kSetUserAccessOffset + 4;

	 /**
	  * The common attributes whose returned layout matches the read offsets above.
	  */
	 public static final BitMask<MacOSXCommonAttr> kRetrieveCommonDataFlags = new BitMask<MacOSXCommonAttr>(MacOSXCommonAttr.ATTR_CMN_DEVID,
			 MacOSXCommonAttr.ATTR_CMN_FSID, MacOSXCommonAttr.ATTR_CMN_OBJTYPE, MacOSXCommonAttr.ATTR_CMN_OBJTAG,
			 MacOSXCommonAttr.ATTR_CMN_OBJID, MacOSXCommonAttr.ATTR_CMN_OBJPERMANENTID,
			 MacOSXCommonAttr.ATTR_CMN_PAROBJID, MacOSXCommonAttr.ATTR_CMN_SCRIPT,
			 MacOSXCommonAttr.ATTR_CMN_CRTIME, MacOSXCommonAttr.ATTR_CMN_MODTIME, MacOSXCommonAttr.ATTR_CMN_CHGTIME,
			 MacOSXCommonAttr.ATTR_CMN_ACCTIME, MacOSXCommonAttr.ATTR_CMN_BKUPTIME,
			 MacOSXCommonAttr.ATTR_CMN_FNDRINFO, MacOSXCommonAttr.ATTR_CMN_OWNERID, MacOSXCommonAttr.ATTR_CMN_GRPID,
			 MacOSXCommonAttr.ATTR_CMN_ACCESSMASK, MacOSXCommonAttr.ATTR_CMN_FLAGS,
			 MacOSXCommonAttr.ATTR_CMN_USERACCESS);

	 /**
	  * The file attributes matching kFileDataLengthOffset and kFileRsrcLengthOffset.
	  */
	 public static final BitMask<MacOSXFileAttr> kRetrieveFileDataFlags = new BitMask<MacOSXFileAttr>(MacOSXFileAttr.ATTR_FILE_DATALENGTH,
			 MacOSXFileAttr.ATTR_FILE_RSRCLENGTH);
	 
	 /**
	  * Two checks: the array must hold at least kCommonLen bytes, and its leading native int must
	  * equal kCommonLen exactly. For example, on a 64-bit VM a 200-byte array with prefix 184
	  * passes, but prefix 180 throws.
	  */
	 void setCommonData(byte [] inAttrList)
		{
			if (inAttrList.length < kCommonLen)
				throw new IllegalArgumentException("attrlist must be "+kCommonLen+" bytes in length, got "+inAttrList.length+" instead");
			int attrLen = BitTwiddle.nativeByteArrayToInt(inAttrList, 0);
			if (attrLen != kCommonLen)
				throw new IllegalArgumentException("attrlist internal len "+attrLen+" != "+kCommonLen);
			// Okay, so now we know the data is kosher. 
			updateFromCommonData(inAttrList);
		}

		/**
		 * Fields are written in a fixed order, and each appears only if its changed flag is set
		 * and supportedFlags has it. Owner and group also need doOwnership. For example, if only
		 * modify time and access mask changed, the date goes at 0 and the mask at kMacOSXDateSize.
		 * The result holds MODTIME|ACCESSMASK, which tells the caller which fields the buffer
		 * holds.
		 */
		public BitMask<MacOSXCommonAttr> getHFSCommonData(byte[] retData, boolean doOwnership, BitMask<MacOSXCommonAttr> supportedFlags)
		{
			int offset = 0;
			int returnFlags = 0;
			// Checking against the full size means any combination of fields fits.
			if (retData.length < kSetCommonLen)
				throw new IllegalArgumentException("length of fill in buffer must be at least "+kSetCommonLen+" bytes long");
			offset = 0;

			if (createTimeChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_CRTIME))
			{
				MacOSXDate outputDate = new MacOSXDate(getCreateTime());
				outputDate.toByteArray(retData, offset);
				offset += MacOSXDate.kMacOSXDateSize;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_CRTIME.getAttrBitMask();
			}
			if (modifyTimeChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_MODTIME))
			{
				MacOSXDate outputDate = new MacOSXDate(getModifyTime());
				outputDate.toByteArray(retData, offset);
				offset += MacOSXDate.kMacOSXDateSize;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_MODTIME.getAttrBitMask();
			}
			if (changeTimeChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_CHGTIME))
			{
				MacOSXDate outputDate = new MacOSXDate(getChangeTime());
				outputDate.toByteArray(retData, offset);
				offset += MacOSXDate.kMacOSXDateSize;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_CHGTIME.getAttrBitMask();
			}
			if (accessTimeChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_ACCTIME))
			{
				MacOSXDate outputDate = new MacOSXDate(getAccessTime());
				outputDate.toByteArray(retData, offset);
				offset += MacOSXDate.kMacOSXDateSize;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_ACCTIME.getAttrBitMask();
			}
			if (backupTimeChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_BKUPTIME))
			{
				MacOSXDate outputDate = new MacOSXDate(getBackupTime());
				outputDate.toByteArray(retData, offset);
				offset += MacOSXDate.kMacOSXDateSize;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_BKUPTIME.getAttrBitMask();
			}
			if (finderInfoChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_FNDRINFO))
			{
					// Is this really okay??
				System.arraycopy(getFinderInfo(), 0, retData, offset, 32);
				offset += 32;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_FNDRINFO.getAttrBitMask();
			}
			if (doOwnership && ownerIDChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_OWNERID))
			{
				BitTwiddle.intToNativeByteArray(ownerID, retData, offset);
				offset += 4;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_OWNERID.getAttrBitMask();
			}
			if (doOwnership && groupIDChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_GRPID))
			{
				BitTwiddle.intToNativeByteArray(groupID, retData, offset);
				offset += 4;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_GRPID.getAttrBitMask();
			}
			if (accessMaskChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_ACCESSMASK))
			{
				BitTwiddle.intToNativeByteArray(accessMask, retData, offset);
				offset += 4;
				returnFlags |= MacOSXCommonAttr.ATTR_CMN_ACCESSMASK.getAttrBitMask();
			}
			if (getFileType() !=5)	// Can't change Flags on symbolic links
			{
				// When this block is skipped, FLAGS is missing from the returned mask even if
				// flagsChanged is set.
				if (flagsChanged && supportedFlags.isSet(MacOSXCommonAttr.ATTR_CMN_FLAGS))
				{
					BitTwiddle.intToNativeByteArray(flags, retData, offset);
					offset += 4;
					returnFlags |= MacOSXCommonAttr.ATTR_CMN_FLAGS.getAttrBitMask();
				}
			}
			return new BitMask<MacOSXCommonAttr>(returnFlags);
		}

	/**
	 * Only the Finder type, creator and flags, the timestamps and the Finder info are read.
	 * Device, object IDs, owner, group and access mask in the buffer are ignored here.
	 * clearChangeRecord runs last, so nothing loaded here counts as changed for a later
	 * getHFSCommonData.
	 */
	void updateFromCommonData(byte [] commonData)
	{
		type = BitTwiddle.nativeByteArrayToInt(commonData, kTypeOffset);
		creator = BitTwiddle.nativeByteArrayToInt(commonData, kCreatorOffset);
		finderFlags = BitTwiddle.nativeByteArrayToShort(commonData, kFinderFlagsOffset);
		setCreateTime(new MacOSXDate(commonData, kCreateTimeOffset));
		setModifyTime(new MacOSXDate(commonData, kModifyTimeOffset));
		setBackupTime(new MacOSXDate(commonData, kBackupTimeOffset));
		setAccessTime(new MacOSXDate(commonData, kAccessTimeOffset));
		setChangeTime(new MacOSXDate(commonData, kChangeTimeOffset));
		byte[] newFinderInfo = new byte[32];
		System.arraycopy(commonData, kFinderInfoOffset, newFinderInfo, 0, 32);
		setFinderInfo(newFinderInfo);
		clearChangeRecord();
	}

	/**
	 * The array length is not checked before reading; the leading native int must be exactly 20.
	 */
	public void setFileData(byte[] inAttrList)
	{
		int attrLen = BitTwiddle.nativeByteArrayToInt(inAttrList, 0);
		if (attrLen != kFileAttrLenOffset)
			throw new IllegalArgumentException("attrlist internal len "+attrLen+" != "+kFileAttrLenOffset);
		updateFromFileData(inAttrList);
	}
	
	public byte[] getFileData()
	{
		byte [] retData = new byte[kCommonLen];
        
        return retData;
	}
	
	/**
	 * Reads two native longs at offsets 4 and 12 as the data and resource fork lengths.
	 */
	void updateFromFileData(byte [] fileData)
	{
		dataLength = BitTwiddle.nativeByteArrayToLong(fileData, kFileDataLengthOffset);
		rsrcLength = BitTwiddle.nativeByteArrayToLong(fileData, kFileRsrcLengthOffset);
	}

	@Override
	public MacOSXHFSFileMetaDataProperties getProperties()
	{
		return new MacOSXHFSFileMetaDataProperties(this);
	}

	public void clearChangeRecord()
	{
		super.clearChangeRecord();
	}
	
	@Override
	public MacOSXHFSFileMetaData clone()
	{	
		return (MacOSXHFSFileMetaData)super.clone();
	}
	
	/**
	 * Adds backup and change times to the base attributes; hfsRetrieveFlags ORs these with
	 * macOSXMDBaseAttrs for retrieval.
	 */
	public static final AttrListFlags hfsSpecificFlags = new AttrListFlags(new BitMask<MacOSXCommonAttr>(
			MacOSXCommonAttr.ATTR_CMN_BKUPTIME,
			MacOSXCommonAttr.ATTR_CMN_CHGTIME),
			new BitMask<>(0),
			new BitMask<>(0),
			new BitMask<>(0),
			new BitMask<>(0));
	
	public static final	AttrListFlags hfsRetrieveFlags = hfsSpecificFlags.or(macOSXMDBaseAttrs);
	
	@Override
	public void setFromAttrListBuf(byte[] attrListBuf, int offset, AttrListFlags requestedFlags)
	{
		// Each field's position comes from requestedFlags rather than a fixed offset, because it
		// depends on which attributes were requested. These two fields are read before the
		// superclass handles the remaining attributes.
		MacOSXDate backupTime = new MacOSXDate(attrListBuf, (int)(offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_BKUPTIME, requestedFlags)));
		setBackupTime(backupTime);
		MacOSXDate changeTime = new MacOSXDate(attrListBuf, (int)(offset + AttrListUtils.calculateOffsetOfCommonAttr(MacOSXCommonAttr.ATTR_CMN_CHGTIME, requestedFlags)));
		setChangeTime(changeTime);
		
		super.setFromAttrListBuf(attrListBuf, offset, requestedFlags);
	}
}
