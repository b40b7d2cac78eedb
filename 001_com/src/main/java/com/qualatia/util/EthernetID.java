package com.qualatia.util;

import java.io.Serializable;

/**
 * The hardware (MAC) address of a network interface.
 */
public class EthernetID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte [] address;

	public EthernetID(byte [] address)
	{
		this.address = address.clone();
	}

	/**
	 * Colon separated lower-case hex bytes, e.g. "00:1a:2b:3c:4d:5e".
	 */
	@Override
	public String toString()
	{
		StringBuilder returnString = new StringBuilder(address.length * 3);
		for (int curByte = 0; curByte < address.length; curByte++)
		{
			if (curByte > 0)
				returnString.append(':');
			returnString.append(BitTwiddle.toHexString(address[curByte] & 0xFF, 2));
		}
		return returnString.toString();
	}
}
