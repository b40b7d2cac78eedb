package com.qualatia.util.macos.macosx.fuse;

public class XTimeReturn
{
	public long bkuptime_sec;
	public long bkuptime_nsec;
	public long crtime_sec;
	public long crtime_nsec;
	
	/**
	 * Sets the backup time in this object according to the Java time
	 * @param javaTime time in milliseconds
	 */
	public void setBKUPTime(long javaTime)
	{
		// For example, 1500 ms gives 1 s and 500000000 ns. Negative times give negative nsec,
		// because Java division truncates toward zero.
		bkuptime_sec = javaTime / 1000;
		bkuptime_nsec = (javaTime % 1000) * 1000 * 1000;
	}
	
	/**
	 * This splits the time the same way as setBKUPTime, but for creation time.
	 */
	public void setCRTime(long javaTime)
	{
		crtime_sec = javaTime / 1000;
		crtime_nsec = (javaTime % 1000) * 1000 * 1000;
	}
}
