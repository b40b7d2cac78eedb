package com.qualatia.util.macos.macosx;

import com.qualatia.util.SystemInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * A date that reads and writes itself as a native struct timespec (seconds and nanoseconds, each
 * a C long), the form getattrlist and setattrlist use for file times.
 */
public class MacOSXDate extends Date
{
	private static final long serialVersionUID = -4571322431722226937L;
	public static final int kMacOSXDateSize = SystemInfo.is32BitVM() ? 8 : 16;

	public MacOSXDate(long time)
	{
		super(time);
	}

	public MacOSXDate(Date date)
	{
		super(date.getTime());
	}

	/**
	 * Reads the timespec at offset in buf.
	 */
	public MacOSXDate(byte [] buf, int offset)
	{
		super(fromTimespec(buf, offset));
	}

	private static long fromTimespec(byte [] buf, int offset)
	{
		ByteBuffer timespec = ByteBuffer.wrap(buf, offset, kMacOSXDateSize).order(ByteOrder.nativeOrder());
		long seconds, nanoseconds;
		if (kMacOSXDateSize == 8)
		{
			seconds = timespec.getInt();
			nanoseconds = timespec.getInt();
		}
		else
		{
			seconds = timespec.getLong();
			nanoseconds = timespec.getLong();
		}
		return seconds * 1000L + nanoseconds / 1000000L;
	}

	/**
	 * Writes this date as a timespec at offset in buf. Times before 1970 keep a non-negative
	 * nanosecond part.
	 */
	public void toByteArray(byte [] buf, int offset)
	{
		long time = getTime();
		long seconds = Math.floorDiv(time, 1000L);
		long nanoseconds = Math.floorMod(time, 1000L) * 1000000L;
		ByteBuffer timespec = ByteBuffer.wrap(buf, offset, kMacOSXDateSize).order(ByteOrder.nativeOrder());
		if (kMacOSXDateSize == 8)
		{
			timespec.putInt((int)seconds);
			timespec.putInt((int)nanoseconds);
		}
		else
		{
			timespec.putLong(seconds);
			timespec.putLong(nanoseconds);
		}
	}
}
