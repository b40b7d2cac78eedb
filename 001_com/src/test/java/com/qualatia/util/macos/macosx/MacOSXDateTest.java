/*
 * Round-trips a positive and a negative millisecond time through MacOSXDate's bytes at non-zero
 * offsets; the first 8 bytes hold whole seconds in native order, so 1300000123456 ms stores
 * 1300000123.
 */
package com.qualatia.util.macos.macosx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MacOSXDateTest
{
	@Test
	public void timespecRoundTrip()
	{
		byte [] buf = new byte[4 + 2 * MacOSXDate.kMacOSXDateSize];
		new MacOSXDate(1300000123456L).toByteArray(buf, 4);
		new MacOSXDate(-1500L).toByteArray(buf, 4 + MacOSXDate.kMacOSXDateSize);
		assertEquals(1300000123456L, new MacOSXDate(buf, 4).getTime());
		assertEquals(-1500L, new MacOSXDate(buf, 4 + MacOSXDate.kMacOSXDateSize).getTime());
		assertEquals(1300000123L, java.nio.ByteBuffer.wrap(buf, 4, 8).order(java.nio.ByteOrder.nativeOrder()).getLong());
	}
}
