package com.qualatia.util;

import com.qualatia.util.exceptions.ForkNotFoundException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;

import java.io.Serializable;
import java.util.Date;

/**
 * The metadata of a file: its type, fork lengths, dates and whatever else the platform keeps.
 * It is a value: reading it from a ClientFile takes a copy, and changes reach the file only through
 * ClientFile.setMetaData.
 * <p>
 * Each platform class names its XML parse and serialize handlers in xmlParserClass and
 * xmlSerializerClass.
 */
public abstract class ClientFileMetaData implements Serializable, Cloneable
{
	private static final long serialVersionUID = -3525744325271845470L;

	/**
	 * File types, as the BSD vnode types.
	 */
	public static final int kTypeNone = 0;
	public static final int kTypeFile = 1;
	public static final int kTypeDirectory = 2;
	public static final int kTypeBlockDevice = 3;
	public static final int kTypeCharDevice = 4;
	public static final int kTypeSymbolicLink = 5;
	public static final int kTypeSocket = 6;
	public static final int kTypeFIFO = 7;

	protected static Class<?> xmlParserClass;
	protected static Class<?> xmlSerializerClass;

	public abstract boolean isDirectory();

	/**
	 * One of the kType constants.
	 */
	public abstract int getFileType();

	/**
	 * The length of the data fork, 0 if there is none.
	 */
	public abstract long getDataLength();

	public abstract Date getCreateTime();

	public abstract Date getModifyTime();

	/**
	 * The length of all forks together.
	 */
	public long getFileLength()
	{
		return getDataLength();
	}

	public long getForkLength(String forkName) throws ForkNotFoundException
	{
		if (forkName.equals(ClientFile.kDataForkName))
			return getDataLength();
		throw new ForkNotFoundException(forkName);
	}

	/**
	 * Equal in what a backup keeps, ignoring times that change on mere access.
	 */
	public abstract boolean looseEquals(ClientFileMetaData otherMD);

	/**
	 * @throws UserNotFoundException if newOwner has no account on this system
	 */
	public abstract void setOwner(User newOwner) throws UserNotFoundException;

	/**
	 * Makes the file readable by its owner only, and by nobody writable.
	 */
	public abstract void setOwnerReadOnly();

	public abstract ClientFileMetaDataMsgPack getMDMsgPack();

	/**
	 * True if checkMD matches this in every attribute set in compareAttrs that this class knows.
	 * Here: file type, data length and modify time; subclasses add their own after calling this.
	 */
	public boolean compare(ClientFileMetaData checkMD, BitMask<ClientFileMetaDataCompareAttr> compareAttrs)
	{
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kFileType) && checkMD.getFileType() != getFileType())
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kDataLength) && checkMD.getDataLength() != getDataLength())
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kModifyTime) && !checkMD.getModifyTime().equals(getModifyTime()))
			return false;
		return true;
	}

	@Override
	public ClientFileMetaData clone()
	{
		try
		{
			return (ClientFileMetaData)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
}
