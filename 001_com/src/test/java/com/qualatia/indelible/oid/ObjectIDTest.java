/*
 * Exercises the object-ID factory. IDs of each listed type code are created and rebuilt three
 * ways: from their string form, from XML written by OIDXMLSerializeHandler and parsed by
 * OIDXMLParseHandler, and through Java serialization. Each rebuilt ID must equal the original and
 * be of the same class. A second test maps a stored class to MediaSetID and draws a thousand IDs
 * for its subclass, requiring them to be distinct and strictly increasing. A third requires a
 * malformed string to be refused with IllegalArgumentException.
 */
package com.qualatia.indelible.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;

public class ObjectIDTest
{
	/**
	 * Type codes fed to the round-trip test; a type is covered only if its code is listed here.
	 */
	private static final byte[] kAllTypes = {OperationSetID.kTypeCode, ExecutionPlanID.kTypeCode, ExecutionPlanStatusID.kTypeCode,
		MediaSetID.kTypeCode, MediaID.kTypeCode, IndelibleRuleSetID.kTypeCode, QueueID.kTypeCode, InventoryID.kTypeCode,
		FileOperationQueueID.kTypeCode, PerformanceInfoID.kTypeCode, EntityID.kTypeCode, IndelibleFSObjectID.kTypeCode};

	/**
	 * Writes one ID as a standalone XML document under the element name "id", using an identity
	 * TransformerHandler that streams SAX events into a string; startDocument and endDocument must
	 * bracket the serializer call for the output to be a complete document.
	 */
	private static String toXML(ObjectID id) throws Exception
	{
		TransformerHandler writer = ((SAXTransformerFactory)SAXTransformerFactory.newInstance()).newTransformerHandler();
		StringWriter xml = new StringWriter();
		writer.setResult(new StreamResult(xml));
		writer.startDocument();
		new OIDXMLSerializeHandler().serializeObject("id", writer, id, null);
		writer.endDocument();
		return xml.toString();
	}

	/**
	 * Parses text produced by toXML with a fresh OIDXMLParseHandler and returns what it collected;
	 * toXML(null) feeds the null case checked at the end of the round-trip test.
	 */
	private static ObjectID fromXML(String xml) throws Exception
	{
		OIDXMLParseHandler handler = new OIDXMLParseHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getValue();
	}

	@Test
	public void everyKindRoundTripsThroughStringXMLAndSerialization() throws Exception
	{
		ObjectIDFactory factory = new ObjectIDFactory(new GeneratorIDFactory().createGeneratorID());
		for (byte type : kAllTypes)
		{
			ObjectID id = factory.getNewOID(type);
			ObjectID fromString = ObjectIDFactory.reconstituteFromString(id.toString());
			// The class is checked apart from equality, so each reconstitution must pick the
			// subclass that matches the type code.
			assertSame(id.getClass(), fromString.getClass());
			assertEquals(id, fromString);
			ObjectID fromXML = fromXML(toXML(id));
			assertSame(id.getClass(), fromXML.getClass());
			assertEquals(id, fromXML);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(id);
			out.close();
			assertEquals(id, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		}
		assertTrue(factory.getNewOID(EntityID.kTypeCode) instanceof EntityID);
		assertNull(fromXML(toXML(null)));
	}

	static class StoredThing
	{
	}

	static class SpecialStoredThing extends StoredThing
	{
	}

	@Test
	public void newIDsAreUniqueOrderedAndOfTheMappedClass()
	{
		// Registered through a static call on the factory class; SpecialStoredThing has no mapping
		// of its own, so the MediaSetID check below depends on the factory using the superclass's
		// mapping.
		ObjectIDFactory.addMapping(StoredThing.class, MediaSetID.class);
		ObjectIDFactory factory = new ObjectIDFactory(new GeneratorIDFactory().createGeneratorID());
		HashSet<ObjectID> seen = new HashSet<ObjectID>();
		ObjectID last = null;
		for (int idNum = 0; idNum < 1000; idNum++)
		{
			ObjectID id = factory.getNewOID(SpecialStoredThing.class);
			assertTrue(id instanceof MediaSetID);
			assertTrue(seen.add(id));
			if (last != null)
				assertTrue(last.compareTo(id) < 0);
			last = id;
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void badStringIsRejected()
	{
		ObjectIDFactory.reconstituteFromString("not-an-id");
	}
}
