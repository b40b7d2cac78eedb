/*
 * Byte-order conversions all go through two private loops, byteArrayToLong and longToByteArray,
 * which take a byte count and an endianness flag. The int, short and long helpers only fix the
 * count at 4, 2 or 8, and fix the flag at big-endian or at the host's order. toHexString is a
 * separate formatting helper.
 */
package com.qualatia.util;

import java.nio.ByteOrder;

/**
 * Packs and unpacks integers in byte arrays. "java" methods use big-endian order (as
 * DataOutputStream does), "native" methods use the byte order of the host running the VM.
 */
public final class BitTwiddle
{
	public static final boolean kBigEndian = true;
	/**
	 * Read once when the class loads, so the native methods keep one byte order for the whole run.
	 */
	private static final boolean kNativeBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	private BitTwiddle()
	{
	}

	private static long byteArrayToLong(byte [] buf, int offset, int numBytes, boolean bigEndian)
	{
		// Builds the value most significant byte first. For big-endian it walks forward from
		// offset, and for little-endian it walks backward from offset+numBytes-1. Example: bytes
		// 0x12 0x34 at offset 0 give 0x1234 big-endian and 0x3412 little-endian. Reading past the
		// end of buf throws ArrayIndexOutOfBoundsException.
		long value = 0;
		for (int i = 0; i < numBytes; i++)
		{
			int index = bigEndian ? offset + i : offset + numBytes - 1 - i;
			// The 0xFF mask stops sign extension of negative bytes; without it a byte 0x80 would
			// set all the upper bits of value.
			value = (value << 8) | (buf[index] & 0xFF);
		}
		return value;
	}

	private static void longToByteArray(long value, byte [] buf, int offset, int numBytes, boolean bigEndian)
	{
		// Stores the least significant byte first, into the last slot for big-endian or the first
		// slot for little-endian, shifting value right each round; bits above numBytes*8 are
		// dropped. Example: 0x1234 with 2 bytes big-endian writes 0x34 at offset+1, then 0x12 at
		// offset.
		for (int i = 0; i < numBytes; i++)
		{
			int index = bigEndian ? offset + numBytes - 1 - i : offset + i;
			buf[index] = (byte)value;
			value >>= 8;
		}
	}

	public static int byteArrayToInt(byte [] buf, int offset, boolean bigEndian)
	{
		// The cast keeps the low 32 bits, so FF FF FF FF reads as -1 rather than 4294967295.
		return (int)byteArrayToLong(buf, offset, 4, bigEndian);
	}

	public static short byteArrayToShort(byte [] buf, int offset, boolean bigEndian)
	{
		return (short)byteArrayToLong(buf, offset, 2, bigEndian);
	}

	public static void intToByteArray(int value, byte [] buf, int offset, boolean bigEndian)
	{
		longToByteArray(value, buf, offset, 4, bigEndian);
	}

	public static void shortToByteArray(short value, byte [] buf, int offset, boolean bigEndian)
	{
		// A negative short is sign-extended to long, but only its low two bytes are written, so
		// the extra bits never reach buf.
		longToByteArray(value, buf, offset, 2, bigEndian);
	}

	public static long javaByteArrayToLong(byte [] buf, int offset)
	{
		return byteArrayToLong(buf, offset, 8, kBigEndian);
	}

	public static int javaByteArrayToInt(byte [] buf, int offset)
	{
		return byteArrayToInt(buf, offset, kBigEndian);
	}

	public static short javaByteArrayToShort(byte [] buf, int offset)
	{
		return byteArrayToShort(buf, offset, kBigEndian);
	}

	public static void longToJavaByteArray(long value, byte [] buf, int offset)
	{
		longToByteArray(value, buf, offset, 8, kBigEndian);
	}

	public static void intToJavaByteArray(int value, byte [] buf, int offset)
	{
		intToByteArray(value, buf, offset, kBigEndian);
	}

	public static void shortToJavaByteArray(short value, byte [] buf, int offset)
	{
		shortToByteArray(value, buf, offset, kBigEndian);
	}

	public static long nativeByteArrayToLong(byte [] buf, int offset)
	{
		return byteArrayToLong(buf, offset, 8, kNativeBigEndian);
	}

	public static int nativeByteArrayToInt(byte [] buf, int offset)
	{
		return byteArrayToInt(buf, offset, kNativeBigEndian);
	}

	public static short nativeByteArrayToShort(byte [] buf, int offset)
	{
		return byteArrayToShort(buf, offset, kNativeBigEndian);
	}

	public static void intToNativeByteArray(int value, byte [] buf, int offset)
	{
		intToByteArray(value, buf, offset, kNativeBigEndian);
	}

	/**
	 * Lower-case hex of value, padded with leading zeros to at least numDigits digits.
	 */
	public static String toHexString(int value, int numDigits)
	{
		StringBuilder hex = new StringBuilder(Integer.toHexString(value));
		// A value already numDigits long or longer is left unpadded. A negative value always gives
		// eight digits, since Integer.toHexString treats it as unsigned. Example: 10 with 4 digits
		// gives 000a.
		while (hex.length() < numDigits)
			hex.insert(0, '0');
		return hex.toString();
	}
}
