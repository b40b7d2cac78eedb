package com.qualatia.util.xmlserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.parsehandlers.ArrayParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.BooleanParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.ByteArrayParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.serializers.ArraySerializeHandler;
import com.qualatia.util.xmlserial.serializers.BooleanSerializeHandler;
import com.qualatia.util.xmlserial.serializers.ByteArraySerializeHandler;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a small object graph (nested object, array of objects, repeated field, encoded string)
 * with handlers built the way the project's *SerializeHandler / *ParseHandler pairs are, and reads
 * it back.
 */
public class XMLSerialRoundTripTest
{
	static class Vol
	{
		String name;
		long size;
		Vol(String name, long size)
		{
			this.name = name;
			this.size = size;
		}
	}

	static class Disc
	{
		int number;
		boolean last;
		Vol main;
		Vol[] others;
		ArrayList<Long> tags = new ArrayList<Long>();
		byte[] key;
	}

	static class VolSerializeHandler extends ObjectToXMLSerializer<Vol>
	{
		VolSerializeHandler()
		{
			super(new XMLObjectSerializeInfo[] { new XMLObjectSerializeInfo("name", new EncodedStringSerializeHandler()),
					new XMLObjectSerializeInfo("size", new LongSerializeHandler()) });
		}

		@Override
		public void serializeObject(String fieldName, ContentHandler xmlHandler, Vol vol, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
		{
			xmlHandler.startElement("", "", fieldName, new AttributesImpl());
			serializeFields(xmlHandler, new FieldEntry[] { new FieldEntry("name", vol.name), new FieldEntry("size", vol.size) }, pauser);
			xmlHandler.endElement("", "", fieldName);
		}
	}

	static class VolParseHandler extends XMLToObjectHandler<Vol>
	{
		EncodedStringParseHandler nameHandler = new EncodedStringParseHandler();
		LongParseHandler sizeHandler = new LongParseHandler();

		VolParseHandler()
		{
			setMappings(new XMLFieldParseInfo[] { new XMLFieldParseInfo("name", nameHandler, false),
					new XMLFieldParseInfo("size", sizeHandler, false) });
		}

		@Override
		public Vol getObject()
		{
			return new Vol(nameHandler.getValue(), sizeHandler.getValue());
		}
	}

	static class DiscSerializeHandler extends ObjectToXMLSerializer<Disc>
	{
		DiscSerializeHandler()
		{
			super(new XMLObjectSerializeInfo[] { new XMLObjectSerializeInfo("number", new IntegerSerializeHandler()),
					new XMLObjectSerializeInfo("last", new BooleanSerializeHandler()),
					new XMLObjectSerializeInfo("main", new VolSerializeHandler()),
					new XMLObjectSerializeInfo("others", new ArraySerializeHandler<Vol>("vol", new VolSerializeHandler())),
					new XMLObjectSerializeInfo("tag", new LongSerializeHandler()),
					new XMLObjectSerializeInfo("key", new ByteArraySerializeHandler()) });
		}

		@Override
		public void serializeObject(String fieldName, ContentHandler xmlHandler, Disc disc, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
		{
			xmlHandler.startElement("", "", fieldName, new AttributesImpl());
			ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>();
			entries.add(new FieldEntry("number", disc.number));
			entries.add(new FieldEntry("last", disc.last));
			entries.add(new FieldEntry("main", disc.main));
			entries.add(new FieldEntry("others", disc.others));
			for (Long curTag : disc.tags)
				entries.add(new FieldEntry("tag", curTag));
			entries.add(new FieldEntry("key", disc.key));
			serializeFields(xmlHandler, entries, pauser);
			xmlHandler.endElement("", "", fieldName);
		}
	}

	static class DiscParseHandler extends XMLToObjectHandler<Disc>
	{
		IntegerParseHandler numberHandler = new IntegerParseHandler();
		BooleanParseHandler lastHandler = new BooleanParseHandler();
		VolParseHandler mainHandler = new VolParseHandler();
		ArrayParseHandler<Vol> othersHandler = new ArrayParseHandler<Vol>("vol", new VolParseHandler());

		DiscParseHandler()
		{
			setMappings(new XMLFieldParseInfo[] { new XMLFieldParseInfo("number", numberHandler, false),
					new XMLFieldParseInfo("last", lastHandler, false), new XMLFieldParseInfo("main", mainHandler, false),
					new XMLFieldParseInfo("others", othersHandler, false), new XMLFieldParseInfo("tag", new LongParseHandler(), true),
					new XMLFieldParseInfo("key", new ByteArrayParseHandler(), false) });
		}

		@SuppressWarnings("unchecked")
		@Override
		public Disc getObject()
		{
			Disc disc = new Disc();
			disc.number = numberHandler.getValue();
			disc.last = lastHandler.getValue();
			disc.main = returnValues.containsKey("main") ? mainHandler.getValue() : null;
			disc.others = othersHandler.getValue(new Vol[0]);
			ArrayList<Long> tags = (ArrayList<Long>) returnValues.get("tag");
			if (tags != null)
				disc.tags = tags;
			disc.key = (byte[]) returnValues.get("key");
			return disc;
		}
	}

	private static Disc roundTrip(Disc disc) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLDocSerializer<Disc>("disc", new DiscSerializeHandler()).serialize(out, disc, null);
		return new XMLDocParser<Disc>("disc", new DiscParseHandler()).parse(new InputSource(new ByteArrayInputStream(out.toByteArray())), null);
	}

	@Test
	public void roundTripsNestedObjectsArraysAndEncodedStrings() throws Exception
	{
		Disc disc = new Disc();
		disc.number = 7;
		disc.last = true;
		disc.main = new Vol("main\u0001 \\u0041 <&>\r\n\uD800", 1L << 40);
		disc.others = new Vol[] { new Vol("a", 1), new Vol("", 2) };
		disc.tags.add(3L);
		disc.tags.add(-4L);
		disc.key = new byte[] { 0, -1, 42 };

		Disc read = roundTrip(disc);
		assertEquals(7, read.number);
		assertEquals(true, read.last);
		assertEquals(disc.main.name, read.main.name);
		assertEquals(1L << 40, read.main.size);
		assertEquals(2, read.others.length);
		assertEquals("a", read.others[0].name);
		assertEquals("", read.others[1].name);
		assertEquals(2, read.others[1].size);
		assertEquals(disc.tags, read.tags);
		assertArrayEquals(disc.key, read.key);

		// Null fields are left out and read back as absent; an empty array stays empty.
		Disc sparse = new Disc();
		sparse.others = new Vol[0];
		Disc readSparse = roundTrip(sparse);
		assertNull(readSparse.main);
		assertEquals(0, readSparse.others.length);
		assertNull(readSparse.key);
		assertEquals(0, readSparse.tags.size());
	}
}
