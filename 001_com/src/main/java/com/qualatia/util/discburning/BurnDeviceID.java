/*
 * Value type for a device's platform path string. The string may be null.
 */
package com.qualatia.util.discburning;

import java.io.Serializable;

/**
 * Identifies a burn device by the platform's path for it. Equal strings give equal IDs.
 */
public class BurnDeviceID implements Serializable
{
	private static final long serialVersionUID = -2130436962430290361L;

	private final String burnDeviceIDStr;

	public BurnDeviceID(String burnDeviceIDStr)
	{
		this.burnDeviceIDStr = burnDeviceIDStr;
	}

	public String getBurnDeviceIDStr()
	{
		return burnDeviceIDStr;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof BurnDeviceID))
			return false;
		String otherStr = ((BurnDeviceID)obj).burnDeviceIDStr;
		// Null-safe: two IDs that both hold null are equal, and they share hash 0.
		return burnDeviceIDStr == null ? otherStr == null : burnDeviceIDStr.equals(otherStr);
	}

	public int hashCode()
	{
		return burnDeviceIDStr == null ? 0 : burnDeviceIDStr.hashCode();
	}

	/**
	 * May return null when the ID was built from null.
	 */
	public String toString()
	{
		return burnDeviceIDStr;
	}
}
