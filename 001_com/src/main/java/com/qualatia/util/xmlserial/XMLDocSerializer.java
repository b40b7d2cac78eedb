/*
 * Writes an object as a UTF-8 XML document. The root handler emits SAX events for the root element
 * and everything under it, and an identity transformer turns those events into bytes on the
 * stream.
 */
package com.qualatia.util.xmlserial;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * Writes an object as a UTF-8 XML document whose root element is written by one
 * XMLObjectSerializeHandler. The stream is flushed but left open.
 */
public class XMLDocSerializer<T>
{
	private String rootElementName;
	private XMLObjectSerializeHandler<T> rootHandler;

	public XMLDocSerializer(String rootElementName, XMLObjectSerializeHandler<T> rootHandler)
	{
		this.rootElementName = rootElementName;
		this.rootHandler = rootHandler;
	}

	public void serialize(OutputStream outStream, T objectToSerialize, PauserControlleeIF pauser) throws SAXException, IOException, AbortedException
	{
		TransformerHandler xmlHandler;
		try
		{
			// With no stylesheet the handler copies the events unchanged to its result.
			xmlHandler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		} catch (TransformerConfigurationException e)
		{
			throw new SAXException(e);
		}
		// The output properties and the result must be set before startDocument, because the
		// transformer starts writing from that event.
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
		xmlHandler.setResult(new StreamResult(outStream));
		xmlHandler.startDocument();
		rootHandler.serializeObject(rootElementName, xmlHandler, objectToSerialize, pauser);
		xmlHandler.endDocument();
		// The stream is only flushed; the caller owns it and closes it.
		outStream.flush();
	}
}
