package com.qualatia.indelible.oid;

import java.io.Serializable;

/**
 * Identifies one ObjectIDFactory's series of IDs: 128 bits, the creation time in the high half and
 * random bits in the low half. Written as 32 hex digits.
 */
public class GeneratorID implements Serializable, Comparable<GeneratorID>
{
	private static final long serialVersionUID = 2952356213744931875L;

	private final long high, low;

	GeneratorID(long high, long low)
	{
		this.high = high;
		this.low = low;
	}

	/**
	 * Parses the form toString writes; anything else gives IllegalArgumentException.
	 */
	static GeneratorID fromString(String idString)
	{
		if (idString.length() != 32)
			throw new IllegalArgumentException("Bad generator ID '" + idString + "'");
		try
		{
			return new GeneratorID(Long.parseUnsignedLong(idString.substring(0, 16), 16), Long.parseUnsignedLong(idString.substring(16), 16));
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Bad generator ID '" + idString + "'");
		}
	}

	public int compareTo(GeneratorID other)
	{
		int result = Long.compareUnsigned(high, other.high);
		if (result == 0)
			result = Long.compareUnsigned(low, other.low);
		return result;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof GeneratorID && ((GeneratorID)obj).high == high && ((GeneratorID)obj).low == low;
	}

	public int hashCode()
	{
		return Long.hashCode(high ^ low);
	}

	public String toString()
	{
		return String.format("%016x%016x", high, low);
	}
}
