/*
 * Holds a time as whole seconds plus nanoseconds, converting to and from java.util.Date, with
 * value equality on both parts.
 */
package com.qualatia.util.unix;

import java.io.Serializable;
import java.util.Date;

/**
 * A time as Unix file systems keep it: seconds since the epoch plus nanoseconds.
 */
public class UnixDate implements Serializable
{
	private static final long serialVersionUID = 5270461335120385419L;

	private final long seconds;
	private final long nanoseconds;

	public UnixDate(Date date)
	{
		// A null date becomes the epoch.
		this(date != null ? date.getTime() : 0L);
	}

	public UnixDate(long millis)
	{
		// floorDiv and floorMod keep nanoseconds between 0 and 999,000,000 even before the epoch;
		// for example, -1500 ms gives -2 s and 500,000,000 ns.
		seconds = Math.floorDiv(millis, 1000L);
		nanoseconds = Math.floorMod(millis, 1000L) * 1000000L;
	}

	public UnixDate(long seconds, long nanoseconds)
	{
		this.seconds = seconds;
		this.nanoseconds = nanoseconds;
	}

	public long getSeconds()
	{
		return seconds;
	}

	public long getNanoseconds()
	{
		return nanoseconds;
	}

	public Date getDate()
	{
		// Nanoseconds below a millisecond are dropped; for example, 1 s and 1,999,999 ns give 1001
		// ms.
		return new Date(seconds * 1000L + nanoseconds / 1000000L);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UnixDate))
			return false;
		UnixDate other = (UnixDate)obj;
		return seconds == other.seconds && nanoseconds == other.nanoseconds;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(seconds) * 31 + Long.hashCode(nanoseconds);
	}

	@Override
	public String toString()
	{
		return getDate().toString();
	}
}
