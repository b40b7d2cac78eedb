package com.qualatia.indelible.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualatia.util.xmlserial.XMLDocParser;
import com.qualatia.util.xmlserial.XMLDocSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A split file's segment list written by SplitFileInfoSerializeHandler reads back through
 * SplitFileInfoParseHandler (array of nested SegmentInfo elements, file names encoded).
 */
public class SplitFileInfoXMLTest
{
	@Test
	public void segmentListRoundTrips() throws Exception
	{
		SegmentInfo[] segments = new SegmentInfo[] { new SegmentInfo(1, 4096L, "part\u0002 <1>"), new SegmentInfo(2, 1L << 33, "part 2") };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLDocSerializer<SegmentInfo[]>("splitFileInfo", new SplitFileInfoSerializeHandler()).serialize(out, segments, null);

		SplitFileInfoParseHandler parseHandler = new SplitFileInfoParseHandler();
		new XMLDocParser<Object[]>("splitFileInfo", parseHandler).parse(new InputSource(new ByteArrayInputStream(out.toByteArray())), null);
		SegmentInfo[] read = parseHandler.getObject();
		assertEquals(2, read.length);
		for (int i = 0; i < segments.length; i++)
		{
			assertEquals(segments[i].getVolumeNum(), read[i].getVolumeNum());
			assertEquals(segments[i].getSegmentLength(), read[i].getSegmentLength());
			assertEquals(segments[i].getSegmentFileName(), read[i].getSegmentFileName());
		}
		parseHandler.reset();
		assertNull(parseHandler.getObject());
	}
}
