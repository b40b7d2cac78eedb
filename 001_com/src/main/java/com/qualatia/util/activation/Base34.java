package com.qualatia.util.activation;

import java.math.BigInteger;

/**
 * Base 34 text form of registration codes: the digits and upper-case letters without I and O,
 * which are too easily read as 1 and 0. Most significant digit first.
 */
public class Base34
{
	static final String kDigits = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	static final BigInteger kBase = BigInteger.valueOf(kDigits.length());

	public static BigInteger convertFromString(String base34String)
	{
		BigInteger value = BigInteger.ZERO;
		for (int curChar = 0; curChar < base34String.length(); curChar++)
		{
			int digit = kDigits.indexOf(Character.toUpperCase(base34String.charAt(curChar)));
			if (digit < 0)
				throw new IllegalArgumentException("Not a base 34 digit: '" + base34String.charAt(curChar) + "'");
			value = value.multiply(kBase).add(BigInteger.valueOf(digit));
		}
		return value;
	}

	/**
	 * value must not be negative; zero gives "0".
	 */
	public static String convertToString(BigInteger value)
	{
		if (value.signum() < 0)
			throw new IllegalArgumentException("Negative value");
		if (value.signum() == 0)
			return "0";
		StringBuilder returnString = new StringBuilder();
		while (value.signum() > 0)
		{
			BigInteger [] quotientAndRemainder = value.divideAndRemainder(kBase);
			returnString.append(kDigits.charAt(quotientAndRemainder[1].intValue()));
			value = quotientAndRemainder[0];
		}
		return returnString.reverse().toString();
	}
}
