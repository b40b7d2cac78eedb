package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;

public class PropertyDefinitionHeader
{
	private int numDefinedProperties;
	private byte headerVersion;
	
	public static final int kNumDefinedPropertiesOffset = 0;
	public static final int kkNumDefinedPropertiesLength = 4;
	/**
	 * A single 4-byte int carries both the version and the count.
	 */
	public static final int kRecordSize = kkNumDefinedPropertiesLength;

	public PropertyDefinitionHeader(int numDefinedProperties)
	{
		this.numDefinedProperties = numDefinedProperties;
		// New headers are always written as version 2.
		headerVersion = 2;
	}

	public PropertyDefinitionHeader(byte[] recordBytes)
	{
		if (recordBytes.length != kRecordSize)
			throw new IllegalArgumentException("Called with "+recordBytes.length+"bytes,  expecting "+kRecordSize);
		numDefinedProperties = BitTwiddle.javaByteArrayToInt(recordBytes, kNumDefinedPropertiesOffset);
		headerVersion = (byte)((numDefinedProperties & kHeaderVersionMask) >> 24);	// Type sign extends
		// Keeps the low 24 bits, so the count ranges from 0 to 16,777,215; e.g. 0x02000005 gives
		// version 2 and count 5.
		numDefinedProperties = numDefinedProperties & 0xFFFFFF;
	}
	
	/*
	 * The current header version is two.
	 * The header version is stored in the high byte (position 0) of the property count,
	 * the lower three bytes hold the number of defined properties.
	 */
	private static final int kHeaderVersionMask = 0xff000000; 

	public byte[] toByteArray()
	{
		byte[] returnBytes = new byte[kRecordSize];
		BitTwiddle.intToJavaByteArray(numDefinedProperties, returnBytes, kNumDefinedPropertiesOffset);
		// Overwrites the count's high byte with the version, so any count above 0xFFFFFF loses its
		// top byte here.
		returnBytes[0] = headerVersion;
		return returnBytes;
	}

	public int getNumDefinedProperties() {
		return numDefinedProperties;
	}

	public byte getHeaderVersion() {
		return headerVersion;
	}
}
