/*
 * Encodes a 20-byte header holding an owner id, a next-record value and a size, which take 8, 8
 * and 4 bytes at offsets 0, 8 and 16. It can be decoded from an exact 20-byte array or from 20
 * bytes at an offset inside a larger array. All three fields go through BitTwiddle in both
 * directions. toByteArray always writes a standalone 20-byte array, so the result can be read back
 * with the exact-length constructor.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;

/**
 * Contains the header of a record for a variable-length data store: the owner ID,
 * the offset of the next record and the size of the record.
 *
 */
public class VarInfoRecordHeader
{
	private long ownerID;
	private long nextRecord;
	private int size;
	
	public static final int kOwnerIDOffset = 0;
	public static final int kOwnerLength = 8;
	public static final int kNextOffset = kOwnerIDOffset + kOwnerLength;
	public static final int kNextLength = 8;
	public static final int kSizeOffset = kNextOffset + kNextLength;
	public static final int kSizeLength = 4;
	/**
	 * 8 + 8 + 4 = 20 bytes. The size field ends at 16 + 4 = 20.
	 */
	public static final int kRecordSize = kOwnerLength + kNextLength + kSizeLength;
	
	public VarInfoRecordHeader(long ownerID, long nextRecord, int size)
	{
		this.ownerID = ownerID;
		this.nextRecord = nextRecord;
		this.size = size;
	}
	
	public VarInfoRecordHeader(byte[] recordBytes)
	{
		// Only an array of exactly 20 bytes is accepted. Anything else throws before a field is
		// read.
		if (recordBytes.length != kRecordSize)
			throw new IllegalArgumentException("Got "+recordBytes.length+", expected "+kRecordSize+" bytes");
		ownerID = BitTwiddle.javaByteArrayToLong(recordBytes, kOwnerIDOffset);
		nextRecord = BitTwiddle.javaByteArrayToLong(recordBytes, kNextOffset);
		size = BitTwiddle.javaByteArrayToInt(recordBytes, kSizeOffset);
	}
	
	public VarInfoRecordHeader(byte[] messagePackBytes, int offset)
	{
		// At least 20 bytes must remain from offset onward. For a 30-byte array, offset 10 leaves
		// 20 and succeeds, while offset 12 leaves 18 and throws; the message then quotes 32 as the
		// needed length.
		if (messagePackBytes.length - offset < kRecordSize)
			throw new IllegalArgumentException("Got "+messagePackBytes.length+", expected at least "+(kRecordSize + offset)+" bytes");
		ownerID = BitTwiddle.javaByteArrayToLong(messagePackBytes, kOwnerIDOffset + offset);
		nextRecord = BitTwiddle.javaByteArrayToLong(messagePackBytes, kNextOffset + offset);
		size = BitTwiddle.javaByteArrayToInt(messagePackBytes, kSizeOffset + offset);
	}

	public byte[] toByteArray()
	{
		// The output always starts at 0 and is 20 bytes long, whatever offset the header was read
		// from.
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.longToJavaByteArray(ownerID, returnBytes, kOwnerIDOffset);
		BitTwiddle.longToJavaByteArray(nextRecord, returnBytes, kNextOffset);
		BitTwiddle.intToJavaByteArray(size, returnBytes, kSizeOffset);
		return returnBytes;
	}

	public long getNextRecord() {
		return nextRecord;
	}

	public long getOwnerID() {
		return ownerID;
	}

	public int getSize() {
		return size;
	}
	
}
