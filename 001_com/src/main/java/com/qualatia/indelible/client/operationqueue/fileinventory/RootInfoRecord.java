/*
 * Holds one root entry in a fixed 1280-byte record: an id, an absolute flag and a UTF-8 info
 * string of up to 1024 bytes. The metadata sits at the front, with the id at 0, the flag at 8 and
 * the info length at 9. The info text starts at 256, and the bytes in between are left unused.
 * setInfo keeps the String and its UTF-8 bytes in step and enforces the limit. The byte
 * constructor fills the same pair from disk, and toByteArray writes that pair back.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class RootInfoRecord
{
	public static final int kMaxRootInfoLength = 1024;
	public static final int kRootIDOffset = 0;
	public static final int kRootIDLength = 8;
	public static final int kAbsoluteRootOffset = kRootIDOffset + kRootIDLength;
	public static final int kAbsoluteRootLength = 1;
	public static final int kInfoLengthOffset = kAbsoluteRootOffset + kAbsoluteRootLength;
	public static final int kInfoLengthLength = 2;
	public static final int kInfoOffset = 256;	// Leaves room so the meta data can grow
	/**
	 * 256 + 1024 = 1280 bytes per record.
	 */
	public static final int kRecordSize = kInfoOffset + kMaxRootInfoLength;
	
	private long rootID;
	private boolean absolute;
	private String info;
	private byte[] infoBytes;
	
	public RootInfoRecord(long rootID, boolean absolute, String info)
	{
		this.rootID = rootID;
		this.absolute = absolute;
		setInfo(info);
	}
	
	public RootInfoRecord(byte[]rootRecordBytes) throws CorruptedFileException
	{
		if (rootRecordBytes.length != kRecordSize)
			throw new IllegalArgumentException("Called with "+rootRecordBytes.length+"bytes,  expecting "+kRecordSize);
		rootID = BitTwiddle.javaByteArrayToLong(rootRecordBytes, kRootIDOffset);
		// Any nonzero flag byte reads as absolute, while toByteArray only ever writes 1 or leaves
		// the byte at 0.
		if (rootRecordBytes[kAbsoluteRootOffset] == 0)
			absolute = false;
		else
			absolute = true;
		// The length is a signed 2-byte short, so a damaged value can be negative. Both negative
		// values and values over 1024 are reported as corruption instead of causing a bad array
		// copy.
		int infoLength = BitTwiddle.javaByteArrayToShort(rootRecordBytes, kInfoLengthOffset);
		if (infoLength < 0 || infoLength > kMaxRootInfoLength)
			throw new CorruptedFileException("info length of "+infoLength+" is invalid, file is corrupt");
		infoBytes = new byte[infoLength];
		System.arraycopy(rootRecordBytes, kInfoOffset, infoBytes, 0, infoLength);
		try
		{
			info = new String(infoBytes, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Couldn't get UTF-8 encoding");
		}
	}

	public byte[] toByteArray()
	{
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.longToJavaByteArray(rootID, returnBytes, kRootIDOffset);
		// False needs no write because the new array is already all zero.
		if (absolute)
			returnBytes[kAbsoluteRootOffset] = 1;
		// The cast to short loses nothing, because both the byte constructor and setInfo cap the
		// length at 1024.
		BitTwiddle.shortToJavaByteArray((short)infoBytes.length, returnBytes, kInfoLengthOffset);
		System.arraycopy(infoBytes, 0, returnBytes, kInfoOffset, infoBytes.length);
		return returnBytes;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public String getInfo() {
		return info;
	}

	public long getRootID() {
		return rootID;
	}
	
	public void setAbsolute(boolean absolute)
	{
		this.absolute = absolute;
	}
	
	public void setInfo(String info)
	{
		this.info = info;
		try
		{
			infoBytes = info.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Couldn't get UTF-8 encoding");
		}
		// The cap counts encoded bytes. For example, 400 characters of 3-byte UTF-8 text make 1200
		// bytes and are rejected.
		if (infoBytes.length > kMaxRootInfoLength)
			throw new IllegalArgumentException("Info length of "+infoBytes.length+" UTF-8 chars exceeds max length of "+kMaxRootInfoLength);
	}
	
}
