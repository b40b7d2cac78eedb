/*
 * Wraps the 4-byte root count, which is read and written through BitTwiddle at offset 0.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;

public class RootInfoHeader
{
	private int numRoots;
	
	public static final int kNumRootsOffset = 0;
	public static final int kNumRootLength = 4;
	public static final int kRecordSize = kNumRootLength;
	
	public RootInfoHeader(int numRoots)
	{
		this.numRoots = numRoots;
	}

	/**
	 * Any length other than 4 throws before decoding, including an empty array.
	 */
	public RootInfoHeader(byte[] recordBytes)
	{
		if (recordBytes.length != kRecordSize)
			throw new IllegalArgumentException("Called with "+recordBytes.length+"bytes,  expecting "+kRecordSize);
		numRoots = BitTwiddle.javaByteArrayToInt(recordBytes, kNumRootsOffset);
	}

	public byte[] toByteArray()
	{
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.intToJavaByteArray(numRoots, returnBytes, kNumRootsOffset);
		return returnBytes;
	}

	public int getNumRoots() {
		return numRoots;
	}
}
