/*
 * Encodes an 8-byte header: a property number followed by a data size. Each is a 4-byte int
 * written and read through BitTwiddle.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;

public class PropertyRecordHeader
{
	private int propertyNum;
	private int dataSize;
	public static final int kPropertyNumOffset = 0;
	public static final int kPropertyNumLength = 4;
	public static final int kDataSizeOffset = kPropertyNumOffset + kPropertyNumLength;
	public static final int kDataSizeSize = 4;
	public static final int kRecordSize = kDataSizeOffset + kDataSizeSize;
	
	public PropertyRecordHeader(int propertyNum, int dataSize)
	{
		this.propertyNum = propertyNum;
		this.dataSize = dataSize;
	}

	public PropertyRecordHeader(byte[] recordBytes)
	{
		this(recordBytes, 0);
	}
	
	/**
	 * Reads the two ints starting at offset inside a larger array, without checking the array
	 * length. The one-argument form reads from 0. toByteArray always writes at 0, so its output is
	 * read back with offset 0.
	 */
	public PropertyRecordHeader(byte[] recordBytes, int offset)
	{
		propertyNum = BitTwiddle.javaByteArrayToInt(recordBytes, kPropertyNumOffset + offset);
		dataSize = BitTwiddle.javaByteArrayToInt(recordBytes, kDataSizeOffset + offset);
	}

	public byte[] toByteArray()
	{
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.intToJavaByteArray(propertyNum, returnBytes, kPropertyNumOffset);
		BitTwiddle.intToJavaByteArray(dataSize, returnBytes, kDataSizeOffset);
		return returnBytes;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getPropertyNum() {
		return propertyNum;
	}
}
