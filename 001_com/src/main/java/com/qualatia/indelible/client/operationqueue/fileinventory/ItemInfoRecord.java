/*
 * Holds one fixed-size 37-byte item entry and converts it to and from bytes. The entry is an id, a
 * parent id, an operation byte, a root number and two long offsets. The byte-array constructor and
 * toByteArray use the same offset constants with matching BitTwiddle helpers, so an array made by
 * toByteArray can be passed back to the constructor. Fields are private and have no setters, so an
 * instance never changes after construction.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;

public class ItemInfoRecord
{
	private long id;
	private long parentID;
	private byte operation;
	private int rootNum;
	private long variableOffset;
	private long propertiesOffset;
	
	/**
	 * Each offset is the sum of the lengths before it (0, 8, 16, 17, 21, 29). Changing one length
	 * means shifting every offset after it and kRecordSize with it.
	 */
	public static final int kIDOffset = 0;
	public static final int kIDLength = 8;
	public static final int kParentIDOffset = 8;
	public static final int kParentIDLength = 8;
	public static final int kOperationOffset = 16;
	public static final int kOperationLength = 1;
	public static final int kRootNumOffset = 17;
	public static final int kRootNumLength = 4;
	public static final int kVariableOffset = 21;
	public static final int kVariableLength = 8;
	public static final int kPropertiesOffset = 29;
	public static final int kPropertiesLength = 8;
	/**
	 * 8+8+1+4+8+8 = 37 bytes, which is where the last field ends (29+8).
	 */
	public static final int kRecordSize = kIDLength + kParentIDLength + kOperationLength + kRootNumLength + kVariableLength + kPropertiesLength;
	public ItemInfoRecord(long id, long parentID, byte operation, int rootNum,
			long variableOffset, long propertiesOffset)
	{
		this.id = id;
		this.parentID = parentID;
		this.operation = operation;
		this.rootNum = rootNum;
		this.variableOffset = variableOffset;
		this.propertiesOffset = propertiesOffset;
	}

	public ItemInfoRecord(byte[] recordBytes)
	{	
		// Only exactly 37 bytes are accepted. A shorter or longer slice throws before any field is
		// read.
		if (recordBytes.length != kRecordSize)
			throw new IllegalArgumentException("Called with "+recordBytes.length+"bytes,  expecting "+kRecordSize);
		id = BitTwiddle.javaByteArrayToLong(recordBytes, kIDOffset);
		parentID = BitTwiddle.javaByteArrayToLong(recordBytes, kParentIDOffset);
		// The operation is a single raw byte, copied with no conversion in either direction.
		operation = recordBytes[kOperationOffset];
		rootNum = BitTwiddle.javaByteArrayToInt(recordBytes, kRootNumOffset);
		variableOffset = BitTwiddle.javaByteArrayToLong(recordBytes, kVariableOffset);
		propertiesOffset = BitTwiddle.javaByteArrayToLong(recordBytes, kPropertiesOffset);
	}

	public byte[] toByteArray()
	{
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.longToJavaByteArray(id, returnBytes, kIDOffset);
		BitTwiddle.longToJavaByteArray(parentID, returnBytes, kParentIDOffset);
		returnBytes[kOperationOffset] = operation;
		BitTwiddle.intToJavaByteArray(rootNum, returnBytes, kRootNumOffset);
		BitTwiddle.longToJavaByteArray(variableOffset, returnBytes, kVariableOffset);
		BitTwiddle.longToJavaByteArray(propertiesOffset, returnBytes, kPropertiesOffset);
		return returnBytes;
	}

	public long getId() {
		return id;
	}

	public byte getOperation() {
		return operation;
	}

	public long getParentID() {
		return parentID;
	}
	public int getRootNum() {
		return rootNum;
	}

	public long getVariableOffset() {
		return variableOffset;
	}

	public long getPropertiesOffset() {
		return propertiesOffset;
	}
	
	

}
