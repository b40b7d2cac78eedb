/*
 * Holds Mac OS file metadata: the two fork lengths, type, creator, script, Finder flags, five
 * dates and a 32-byte Finder info block whose bytes mirror type, creator and both flag fields.
 * Setters keep the mirrored fields and the block in step, and they raise a changed flag for an
 * item only when its value really differs. clearChangeRecord resets those flags, and
 * outputToAppleSingleFormat writes the Finder info only while its flag is set.
 * setFromAppleSingleFormat loads the resource fork length, dates and Finder info from AppleSingle
 * entries. equals, looseEquals and compare check two instances at different levels of strictness.
 */
package com.qualatia.util.macos;

import com.qualatia.util.AppleSingleFormat;
import com.qualatia.util.BitMask;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.ByteArrayDataSource;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Metadata of a Mac OS file: data and resource fork lengths, type and creator,
 * Finder info and the file dates.
 * <p>
 * Subclasses supply the platform specific parts, such as isDirectory.
 */
public abstract class MacOSFileMetaData extends com.qualatia.util.ClientFileMetaData
{

	private static final long	serialVersionUID	= -107741359057276609L;

	@Override
	public long getFileLength()
	{
		// The total is the sum of both forks; e.g. 1000 data bytes and 200 resource bytes give
		// 1200.
		return (dataLength + rsrcLength); 
	}

	@Override
	public long getForkLength(String forkName) throws ForkNotFoundException
	{
		// Only "data" and "rsrc", the names getForkNames returns, are recognized; any other name
		// throws ForkNotFoundException, and a null name throws NullPointerException from equals.
		if (forkName.equals("data"))
			return dataLength;
		if (forkName.equals("rsrc"))
			return rsrcLength;
		throw new ForkNotFoundException(forkName);
	}

	@Override
    public abstract boolean isDirectory();

	/**
	 * Returns the data fork length, or 0 if it doesn't have one
	 */
	@Override
	public long getDataLength()
	{
		return dataLength;
	}

	/**
	 * This method is primarily for other methods. End users should call setFromMetaData
	 * Only call this method if you know what you're doing.  This could cause the object to
	 * become internally inconsistent and cause unpredictable results
	 * @param dataLength
	 */
	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}
	/**
	 * Returns the resource fork length, or 0 if it has no resource fork
	 */
	public long getResourceLength()
	{
		return rsrcLength;
	}
	/**
	 * This method is primarily for other methods. End users should call setFromMetaData
	 * Only call this method if you know what you're doing.  This could cause the object to
	 * become internally inconsistent and cause unpredictable results
	 * @param resourceLength
	 */
	public void setResourceLength(long resourceLength) {
		this.rsrcLength = resourceLength;
	}
	/**
	 * Sets the OSType for the file
	 * @param newType
	 */
	public void setType(int newType)
	{
		// The comparison keeps a repeated set of the same type from marking the Finder info as
		// changed; when the type does differ, bytes 0-3 of finderInfo are rewritten big-endian so
		// the array and the type field stay in step.
		if (type != newType)
		{
			finderInfoChanged = true;
			BitTwiddle.intToByteArray(newType, finderInfo, 0, BitTwiddle.kBigEndian);
			type = newType;
		}
	}
	public int getType()
	{
		return type;
	}
	/**
	 * Sets the OSCreator for the file
	 * @param newCreator
	 */
	public void setCreator(int newCreator)
	{
		// Works as setType does, except that the creator occupies finderInfo bytes 4-7.
		if (creator != newCreator)
		{
			finderInfoChanged = true;
			BitTwiddle.intToByteArray(newCreator, finderInfo, 4, BitTwiddle.kBigEndian);
			creator = newCreator;
		}
	}
	
	/**
	 * Returns the Finder info
	 * 
	 */
	protected byte[] getFinderInfo()
	{
		// Returns the backing array itself, not a copy, so writes through it reach this object
		// without updating type, creator, the flag fields or finderInfoChanged.
		return finderInfo;
	}
	
	/**
	 * Sets the Finder info
	 * 
	 */
	protected void setFinderInfo(byte[] newFinderInfo)
	{
		// Expects a non-null array of at least kFinderInfoLen bytes, since exactly
		// finderInfo.length bytes are copied; an equal array changes nothing and leaves the
		// changed flag alone.
		if (!Arrays.equals(newFinderInfo, finderInfo))
		{	
			System.arraycopy(newFinderInfo, 0, finderInfo, 0, finderInfo.length);
			// The mirrored fields are re-derived from the new bytes, so values set earlier through
			// setType, setCreator or setFinderFlags are replaced by what the array holds.
			creator = BitTwiddle.byteArrayToInt(finderInfo, 4, BitTwiddle.kBigEndian);
			type = BitTwiddle.byteArrayToInt(finderInfo, 0, BitTwiddle.kBigEndian);
			finderFlags = BitTwiddle.byteArrayToShort(finderInfo, 8, BitTwiddle.kBigEndian);
			extendedFinderFlags = BitTwiddle.byteArrayToShort(finderInfo, 24, BitTwiddle.kBigEndian);
			finderInfoChanged = true;
		}
	}

	public int getCreator()
	{
		return creator;
	}
	/**
	 * Maps a null date to new Date(0) so the date getters never return null; each call with null
	 * makes a fresh Date.
	 */
	protected static Date notNullDate(Date inDate)
	{
		if (inDate != null)
			return inDate;
		return (new Date(0));
	}
	/**
	 * Creation date for entry.  Returns a 
	 * 	new Date(0) = the beginning of the epoch (0 ms) if none is set. 
	 * That date may be valid or it may not, but it will be better than throwing
	 * a NullPointerException.
	 */
	@Override
	public Date getCreateTime()
	{
		return notNullDate(createTime);
	}
	/**
	 * Last modification date for entry.  See getCreateTime for details on why
	 * a new Date object could be returned.
	 */
	@Override
	public Date getModifyTime()
	{
		return notNullDate(modifyTime);	
	}

	public Date getChangeTime()
	{
		return notNullDate(changeTime);	
	}

	public Date getAccessTime()
	{
		return notNullDate(accessTime);	
	}

	public Date getBackupTime()
	{
		return notNullDate(backupTime);
	}
	
	public void setCreateTime(Date newCreateTime)
	{
		// A null argument is ignored rather than clearing the date, and an equal date leaves
		// createTimeChanged as it was; the four date setters below follow the same rule.
		if (newCreateTime == null)
			return;
		if (!newCreateTime.equals(createTime))
		{
			createTimeChanged = true;
			createTime = newCreateTime;
		}
	}
	
	public void setModifyTime(Date newModifyTime)
	{
		if (newModifyTime == null)
			return;
		if (!newModifyTime.equals(modifyTime))
		{
			modifyTimeChanged = true;
			modifyTime = newModifyTime;
		}
	}
	
	public void setChangeTime(Date newChangeTime)
	{
		if (newChangeTime == null)
			return;
		if (!newChangeTime.equals(changeTime))
		{
			changeTimeChanged = true;
			changeTime = newChangeTime;
		}
	}
	
	public void setAccessTime(Date newAccessTime)
	{
		if (newAccessTime == null)
			return;
		if (!newAccessTime.equals(accessTime))
		{
			accessTimeChanged = true;
			accessTime = newAccessTime;
		}
	}
	
	public void setBackupTime(Date newBackupTime)
	{
		if (newBackupTime == null)
			return;
		if (!newBackupTime.equals(backupTime))
		{
			backupTimeChanged = true;
			backupTime = newBackupTime;
		}
	}

	public short getFinderFlags() 
	{
		return finderFlags;
	}

	public short getExtendedFinderFlags() 
	{
		return extendedFinderFlags;
	}

	public void setFinderFlags(short newFinderFlags) {
		// The flags are also stored big-endian at finderInfo bytes 8-9, so the block written by
		// outputToAppleSingleFormat carries the new value.
		if (newFinderFlags != finderFlags)
		{
			finderInfoChanged = true;
			finderFlags = newFinderFlags;
			BitTwiddle.shortToByteArray(newFinderFlags, finderInfo, 8, BitTwiddle.kBigEndian);
		}
	}
	
	protected void clearChangeRecord()
	{
		// Resets all six changed flags without touching any value; after this,
		// outputToAppleSingleFormat writes nothing until the Finder info changes again.
		createTimeChanged = false;
		modifyTimeChanged = false;
		changeTimeChanged = false;
		accessTimeChanged = false;
		backupTimeChanged = false;
		finderInfoChanged = false;
	}
	/**
	 * Copies the values from newData to this object
	 * @param newData
	 */
	public void setFromMetaData(MacOSFileMetaData newData)
	{
		setType(newData.getType());
    	setCreator(newData.getCreator());
    	setFinderFlags(newData.getFinderFlags());
    	// setFinderInfo runs after setType, setCreator and setFinderFlags, so the source's Finder
    	// info bytes decide those three values and the extended flags.
    	setFinderInfo(newData.getFinderInfo());
    	// Dates come through the source's getters, so a null source date arrives as new Date(0)
    	// and is stored as that; fork lengths and script are not copied.
    	setAccessTime(newData.getAccessTime());
    	setBackupTime(newData.getBackupTime());
    	setCreateTime(newData.getCreateTime());
    	setChangeTime(newData.getChangeTime());
    	setModifyTime(newData.getModifyTime());
	}

	public void outputToAppleSingleFormat(AppleSingleFormat output) throws IOException
	{
		// Only the Finder info entry is emitted, and only when it has changed since the last
		// clearChangeRecord; dates and forks are not written here.
		if (finderInfoChanged == false)
			return;
		ByteArrayDataSource finderInfoDataSource;
		finderInfoDataSource = new ByteArrayDataSource(finderInfo);			
		// Entry 9 is the Finder info entry
		output.createEntry(9, kFinderInfoLen, finderInfoDataSource);
	}

	public String[] getForkNames() {
		// A new array is built on each call, in the order data, rsrc, matching the names
		// getForkLength accepts.
		String [] retNames = new String[2];
		retNames[0] = "data";
		retNames[1] = "rsrc";
		return retNames;
	}
    public int getNumForks()
    {
    	return 2;
    }

	public void setFromAppleSingleFormat(AppleSingleFormat formattedInput)
	throws IOException
	{
		// Zeroing the Finder info first drops type, creator and flags to 0 when the input has no
		// entry 9; it also marks the Finder info changed if the array held anything.
		setFinderInfo(new byte[MacOSFileMetaData.kFinderInfoLen]);
       	int entryIDs[] = formattedInput.getEntryIDs();    	
    	// Any entry ID other than 2, 8 or 9 is skipped, so dataLength is never set here.
    	for (int curEntryID = 0; curEntryID < entryIDs.length; curEntryID++)
    	{
    		switch (entryIDs[curEntryID])
    		{
    		case 2:	// resource fork entry
    			// Only the resource fork's length is kept, not its bytes.
    			rsrcLength = formattedInput.getEntryLength(2);
    			break;
    		case 8:	// file dates entry
    		{
    			InputStream dataInputStream = formattedInput.getEntryInputStream(8);
    			// The dates entry holds four 32-bit values, 16 bytes in all, read at offsets 0, 4,
    			// 8 and 12 for created, modified, accessed and backed up; changeTime is not set
    			// from this entry.
    			byte [] dateBuffer = new byte[16];
    			dataInputStream.read(dateBuffer);
    			dataInputStream.close();
    			int dateCreated = BitTwiddle.nativeByteArrayToInt(dateBuffer, 0);
    			int dateModified = BitTwiddle.nativeByteArrayToInt(dateBuffer, 4);
    			int dateAccessed = BitTwiddle.nativeByteArrayToInt(dateBuffer, 8);
    			int dateBackedUp = BitTwiddle.nativeByteArrayToInt(dateBuffer, 12);

    			// kMacDateOffset is added to each stored seconds value before it is scaled to
    			// milliseconds; e.g. a stored 3600 gives (3600 + 946684800) * 1000 = 946688400000
    			// ms.
    			setCreateTime(new Date((dateCreated+kMacDateOffset)*1000L));
    			setModifyTime(new Date((dateModified + kMacDateOffset)*1000L));
    			setAccessTime(new Date((dateAccessed + kMacDateOffset)*1000L));
    			setBackupTime(new Date((dateBackedUp + kMacDateOffset)*1000L));
    			break;
    		}
    		case 9:	// Finder info entry
    		{
    			// The entry is read into a kFinderInfoLen buffer, so setFinderInfo always receives
    			// exactly 32 bytes.
    			byte [] finderInfoBuf = new byte[kFinderInfoLen];
    			InputStream dataInputStream = formattedInput.getEntryInputStream(9);
    			dataInputStream.read(finderInfoBuf);
    			dataInputStream.close();
    			setFinderInfo(finderInfoBuf);
    			break;
    		}
    		default:
    			break;
    		}
    	}
	}

	
	@Override
	public String toString()
	{
		return (getInfoStringBuffer().toString());
	}

	protected StringBuffer getInfoStringBuffer()
	{
		// Builds a one-line summary; a date followed by "(C)" has its changed flag set.
		StringBuffer returnStringBuffer = new StringBuffer(256);
		returnStringBuffer.append("[(MacOSFileMetaData) dl=");
		returnStringBuffer.append(dataLength);
		returnStringBuffer.append(",rl=");
		returnStringBuffer.append(rsrcLength);
		returnStringBuffer.append(",t=");
		returnStringBuffer.append(type);
		returnStringBuffer.append(",c=");
		returnStringBuffer.append(creator);
		returnStringBuffer.append("sc=");
		returnStringBuffer.append(script);
		returnStringBuffer.append(",ff=");
		// Masking with 0xffff keeps the short from sign-extending, so flags of (short) 0x8000
		// print as 8000.
		returnStringBuffer.append(BitTwiddle.toHexString((int) (finderFlags & 0xffff), 4));
		returnStringBuffer.append("f=");

		returnStringBuffer.append(",ct=");
		returnStringBuffer.append(createTime);
		if (createTimeChanged)
			returnStringBuffer.append("(C)");
		returnStringBuffer.append(",mt=");
		returnStringBuffer.append(modifyTime);
		if (modifyTimeChanged)
			returnStringBuffer.append("(C)");
		returnStringBuffer.append(",at=");
		returnStringBuffer.append(accessTime);
		if (accessTimeChanged)
			returnStringBuffer.append("(C)");
		returnStringBuffer.append(",bt=");
		returnStringBuffer.append(backupTime);
		if (backupTimeChanged)
			returnStringBuffer.append("(C)");
		returnStringBuffer.append("]");
		return returnStringBuffer;
	}

	/**
	 * Uses the same recurrence as Arrays.hashCode for byte arrays: start at 1, multiply by 31 and
	 * add each signed byte; a null array hashes to 0.
	 */
	private static int hashCode(byte[] array)
	{
		final int PRIME = 31;
		if (array == null)
			return 0;
		int result = 1;
		for (int index = 0; index < array.length; index++)
		{
			result = PRIME * result + array[index];
		}
		return result;
	}
	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		// Only the values that equals compares are hashed.
		result = PRIME * result + (int) (dataLength ^ (dataLength >>> 32));
		result = PRIME * result + (int) (rsrcLength ^ (rsrcLength >>> 32));
		result = PRIME * result + type;
		result = PRIME * result + creator;
		result = PRIME * result + script;
		result = PRIME * result + finderFlags;
		// Null dates contribute 0, which matches the null-aware date checks in equals and
		// looseEquals.
		result = PRIME * result + (createTime == null ? 0 : createTime.hashCode());
		result = PRIME * result + (modifyTime == null ? 0 : modifyTime.hashCode());
		result = PRIME * result + (accessTime == null ? 0 : accessTime.hashCode());
		result = PRIME * result + (backupTime == null ? 0 : backupTime.hashCode());
		result = PRIME * result + hashCode(finderInfo);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Two objects are equal when looseEquals holds and their access and backup times also
		// match, with null equal only to null; changeTime and the changed flags are never
		// compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MacOSFileMetaData))
			return false;
		MacOSFileMetaData other = (MacOSFileMetaData) obj;
		if (!looseEquals(other))
			return false;
		if (dataLength != other.dataLength)
			return false;
		if (accessTime == null) {
			if (other.accessTime != null)
				return false;
		} else if (!accessTime.equals(other.accessTime))
			return false;
		if (backupTime == null) {
			if (other.backupTime != null)
				return false;
		} else if (!backupTime.equals(other.backupTime))
			return false;
		return true;
	}

	@Override
	public boolean looseEquals(ClientFileMetaData otherMD)
	{
		// Compares type, both lengths, creator, script, finderFlags, the create and modify times
		// and the full Finder info; access, backup and change times are left out, so files that
		// differ only in those dates are loosely equal.
		if (!(otherMD instanceof MacOSFileMetaData))
			return false;
		MacOSFileMetaData other = (MacOSFileMetaData)otherMD;
		if (type != other.type)
			return false;
		if (dataLength != other.dataLength)
			return false;
		if (rsrcLength != other.rsrcLength)
			return false;
		if (creator != other.creator)
			return false;
		if (script != other.script)
			return false;
		if (finderFlags != other.finderFlags)
			return false;
		if (createTime == null)
		{
			if (other.createTime != null)
				return false;
		} else if (!createTime.equals(other.createTime))
			return false;
		if (modifyTime == null)
		{
			if (other.modifyTime != null)
				return false;
		} else if (!modifyTime.equals(other.modifyTime))
			return false;
		if (!Arrays.equals(finderInfo, other.finderInfo))
			return false;
		return true;
	}

	/**
	 * These are bit masks for finderFlags; kColor spans bits 1 to 3 and holds a three-bit color
	 * index rather than a single flag.
	 */
	public static final int kIsOnDesk = 0x00001;
	public static final int kColor = 0x0000e;
	public static final int kIsShared = 0x00040;
	public static final int kHasNoINITs = 0x00080;
	public static final int kHasBeenInited = 0x00100;
	public static final int kHasCustomIcon = 0x00400;
	public static final int kIsStationery = 0x00800;
	public static final int kNameLocked = 0x01000;
	public static final int kHasBundle = 0x02000;
	public static final int kIsInvisible = 0x04000;
	public static final int kIsAlias = 0x08000;

	/**
	 * Each changed flag is raised by its setter only when the new value differs, and it is cleared
	 * only by clearChangeRecord.
	 */
	protected boolean createTimeChanged = false;
	protected boolean modifyTimeChanged = false;
	protected boolean changeTimeChanged = false;
	protected boolean accessTimeChanged = false;
	protected boolean backupTimeChanged = false;
	protected boolean finderInfoChanged = false;
	protected long dataLength;			// Data fork length
	protected long rsrcLength;			// Resource fork length
	protected int type;				// Four character OSType
	protected int creator;			// Four character OSCreator
	protected int script;			// File's script ala kTextEncodingMacRoman
	protected short finderFlags;
	protected short extendedFinderFlags;
	protected Date createTime;			
	protected Date modifyTime;			
	protected Date changeTime;			
	protected Date accessTime;			
	protected Date backupTime;
	/**
	 * The array is 32 bytes, laid out by the offset constants below; type, creator, finderFlags
	 * and extendedFinderFlags mirror bytes 0, 4, 8 and 24.
	 */
	protected byte [] finderInfo = new byte[32]; 

	public static final int kTypeOffset = 0;
	public static final int kCreatorOffset = 4;
	public static final int kFinderFlagsOffset = 8;
	public static final int kFinderLocationOffset = 10;
	public static final int kFinderFolderOffset = 14;
	public static final int kExtendedFinderInfoStart = 16;
	public static final int kExtendedFinderFlagsOffset = 24;
	/**
	 * This many seconds are added to each AppleSingle date value in setFromAppleSingleFormat
	 * before the value is converted to milliseconds.
	 */
	public static final int kMacDateOffset = 946684800;
	public static final int kFinderInfoLen = 32;
	/**
	 * These are the color indexes 0 to 7, the values that the three-bit kColor field can hold.
	 */
	public static final int kFinderColorNone = 0;
	public static final int kFinderColorGray = 1;
	public static final int kFinderColorGreen = 2;
	public static final int kFinderColorPurple = 3;
	public static final int kFinderColorBlue = 4;
	public static final int kFinderColorYellow = 5;
	public static final int kFinderColorRed = 6;
	public static final int kFinderColorOrange = 7;
	
	public MacOSFinderColor getFinderColor()
	{
		// The color bits are masked and shifted down to an index from 0 to 7; e.g. flags 0x010C
		// give 0x000C >> 1 = 6. An index the lookup rejects with IllegalArgumentException yields
		// kNone.
		int color = (((short)(finderFlags & kColor)) >> 1);
		try
		{
			return MacOSFinderColor.getColorForMDFinderColor(color);
		}
		catch (IllegalArgumentException e)
		{
			return MacOSFinderColor.kNone;
		}
			
	}
	
	public void setFinderColor(MacOSFinderColor color)
	{
		// Clears the three color bits and inserts the new index shifted left by one, going through
		// setFinderFlags so finderInfo and its changed flag follow; e.g. flags 0x0100 with index 4
		// become 0x0108.
		setFinderFlags((short) ((finderFlags & ~kColor) | (color.getMDFinderColor() << 1)));
	}
	
	static
	{
		// Assigns the XML parse and serialize handler classes when this class is first
		// initialized.
		xmlParserClass = MacOSFileMetaDataParseHandler.class;
		xmlSerializerClass = MacOSFileMetaDataSerializeHandler.class;
	}

    @Override
	public boolean compare(ClientFileMetaData checkMD,
			BitMask<ClientFileMetaDataCompareAttr> compareAttrs)
	{
		// The superclass checks run first; when checkMD is not Mac OS metadata, only those checks
		// apply.
		if (!super.compare(checkMD, compareAttrs))
			return false;
		
		if (checkMD instanceof MacOSFileMetaData)
		{
			MacOSFileMetaData checkMacOSMD = (MacOSFileMetaData)checkMD;

			// Dates are read through the getters, so a null date here compares equal to an
			// explicit new Date(0).
			if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kCreateTime) && !checkMacOSMD.getCreateTime().equals(getCreateTime()))
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kType) && checkMacOSMD.getType() != getType())
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kCreator) && checkMacOSMD.getCreator() != getCreator())
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kFinderInfo) && !Arrays.equals(checkMacOSMD.getFinderInfo(), getFinderInfo()))
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kChangeTime) && !checkMacOSMD.getChangeTime().equals(getChangeTime()))
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kBackupTime) && !checkMacOSMD.getBackupTime().equals(getBackupTime()))
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kFinderFlags) && checkMacOSMD.getFinderFlags() != getFinderFlags())
				return false;
			if (compareAttrs.isSet(MacOSClientFileMetaDataCompareAttr.kExtendedFinderFlags) && checkMacOSMD.getExtendedFinderFlags() != getExtendedFinderFlags())
				return false;
		}
		return true;
	}
}
