package com.qualatia.util.msgpack;

import static org.junit.Assert.assertEquals;

import com.qualatia.indelible.client.logging.LoggingRange;
import com.qualatia.indelible.client.logging.LoggingRangeMsgPack;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.indelible.server.SplitFileInfoMsgPack;

import org.junit.Test;
import org.msgpack.MessagePack;

/**
 * Packs property values the way FileInventory does (constructor taking the value, write, then read
 * back by class from an offset in a larger buffer) and rebuilds them with getObject().
 */
public class MsgPackSerializerTest
{
	private static <T> T roundTrip(MessagePack packer, MsgPackSerializer<T> serializer) throws Exception
	{
		byte[] packed = packer.write(serializer);
		byte[] record = new byte[packed.length + 8];
		System.arraycopy(packed, 0, record, 8, packed.length);
		@SuppressWarnings("unchecked")
		MsgPackSerializer<T> read = packer.read(record, 8, packed.length, serializer.getClass());
		return read.getObject();
	}

	@Test
	public void roundTripsPropertyValues() throws Exception
	{
		// msgpack 0.6's Javassist code generation needs java.lang opened on Java 17; without
		// --add-opens the reflection template builder is used instead.
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");
		MessagePack packer = new MessagePack();
		assertEquals(Long.valueOf(-5000000000L), roundTrip(packer, new LongMsgPackSerializer(-5000000000L)));
		assertEquals(Integer.valueOf(42), roundTrip(packer, new IntegerMsgPackSerializer(42)));
		LoggingRange range = roundTrip(packer, new LoggingRangeMsgPack(new LoggingRange(10, 20)));
		assertEquals(10, range.getStart());
		assertEquals(20, range.getFinish());
		SegmentInfo[] segments = roundTrip(packer, new SplitFileInfoMsgPack(new SegmentInfo[] { new SegmentInfo(3, 77L, "seg") }));
		assertEquals(1, segments.length);
		assertEquals(3, segments[0].getVolumeNum());
		assertEquals(77L, segments[0].getSegmentLength());
		assertEquals("seg", segments[0].getSegmentFileName());
	}
}
