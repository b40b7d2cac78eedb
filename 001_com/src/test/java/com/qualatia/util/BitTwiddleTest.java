/*
 * Checks BitTwiddle's two byte orders. The Java-order routines write and read big-endian at a
 * given offset, agreeing with ByteBuffer's default. The native-order routines must match a
 * ByteBuffer set to the host's order.
 */
package com.qualatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class BitTwiddleTest
{
	@Test
	public void javaOrderIsBigEndianAndNativeOrderIsHostOrder()
	{
		byte [] buf = new byte[10];
		BitTwiddle.intToJavaByteArray(0x01020304, buf, 1);
		// At offset 1, byte 0 is left untouched and 01 02 03 04 follow, most significant first.
		assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 0, 0, 0, 0, 0}, buf);
		BitTwiddle.longToJavaByteArray(0x8877665544332211L, buf, 2);
		assertEquals(0x8877665544332211L, BitTwiddle.javaByteArrayToLong(buf, 2));
		assertEquals(0x8877665544332211L, ByteBuffer.wrap(buf, 2, 8).getLong());

		// Reference bytes in the host's order, so the test holds on little- and big-endian
		// machines alike.
		ByteBuffer hostOrder = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
		hostOrder.putInt(0, 0x0A0B0C0D).putShort(4, (short)0xF00D);
		assertEquals(0x0A0B0C0D, BitTwiddle.nativeByteArrayToInt(hostOrder.array(), 0));
		assertEquals((short)0xF00D, BitTwiddle.nativeByteArrayToShort(hostOrder.array(), 4));
		byte [] nativeBuf = new byte[4];
		BitTwiddle.intToNativeByteArray(0x0A0B0C0D, nativeBuf, 0);
		assertArrayEquals(new byte[]{hostOrder.get(0), hostOrder.get(1), hostOrder.get(2), hostOrder.get(3)}, nativeBuf);
	}
}
