package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitTwiddle;

/**
 * The part of a Darwin struct stat that is read here. st_dev comes first in both the
 * 32-bit and the 64-bit inode layouts.
 */
public class StatStructure
{
	/**
	 * Large enough for either layout (144 bytes for the 64-bit inode one).
	 */
	private static final int kBufferSize = 256;
	private final int st_dev;

	private StatStructure(byte [] statBuf)
	{
		st_dev = BitTwiddle.nativeByteArrayToInt(statBuf, 0);
	}

	public static int getBufferSize()
	{
		return kBufferSize;
	}

	public static StatStructure getStatStructure(byte [] statBuf)
	{
		return new StatStructure(statBuf);
	}

	public int get_st_dev()
	{
		return st_dev;
	}
}
