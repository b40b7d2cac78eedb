package com.qualatia.util;

/**
 * A set of flags of type E held as an int mask. An element's bits come from Flag.getAttrBitMask()
 * when E implements Flag (an element may stand for several bits), otherwise from the ordinal of
 * an enum constant.
 */
public class BitMask<E>
{
	public interface Flag
	{
		public int getAttrBitMask();
	}

	private final int mask;

	public BitMask(int mask)
	{
		this.mask = mask;
	}

	@SafeVarargs
	public BitMask(E... flags)
	{
		int newMask = 0;
		for (E curFlag : flags)
			newMask |= bitsFor(curFlag);
		mask = newMask;
	}

	public int getMask()
	{
		return mask;
	}

	/**
	 * True when every bit of flag is set.
	 */
	public boolean isSet(E flag)
	{
		int bits = bitsFor(flag);
		return bits != 0 && (mask & bits) == bits;
	}

	private static int bitsFor(Object flag)
	{
		if (flag instanceof Flag)
			return ((Flag)flag).getAttrBitMask();
		if (flag instanceof Enum)
			return 1 << ((Enum<?>)flag).ordinal();
		throw new IllegalArgumentException("No bit mask for " + flag);
	}
}
