package com.qualatia.util.xmlserial;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document whose root element is read by one XMLObjectParseHandler. The pauser is checked
 * at every element, so a long document can be paused or aborted while it is read.
 */
public class XMLDocParser<T>
{
	private String rootElementName;
	private XMLObjectParseHandler<T> rootHandler;

	public XMLDocParser(String rootElementName, XMLObjectParseHandler<T> rootHandler)
	{
		this.rootElementName = rootElementName;
		this.rootHandler = rootHandler;
	}

	/**
	 * XML errors and unreadable values come back as IOException; an abort from the pauser as
	 * AbortedException.
	 */
	public T parse(InputSource source, final PauserControlleeIF pauser) throws IOException, AbortedException
	{
		SAXParser parser;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			parser = factory.newSAXParser();
			try
			{
				parser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e)
			{
				// Not supported by this parser; the documents read here carry no DTD anyway.
			}
		} catch (ParserConfigurationException e)
		{
			throw new IOException("No XML parser available", e);
		} catch (SAXException e)
		{
			throw new IOException("No XML parser available", e);
		}
		rootHandler.reset();
		DefaultHandler dispatcher = new DefaultHandler()
		{
			private int depth = 0;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
			{
				if (depth == 0 && !rootElementName.equals(qName))
					throw new SAXException("Expected root element " + rootElementName + " but found " + qName);
				if (pauser != null)
				{
					try
					{
						pauser.checkPauseAndAbort();
					} catch (AbortedException e)
					{
						throw new SAXException(e);
					}
				}
				depth++;
				rootHandler.startElement(uri, localName, qName, attributes);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException
			{
				depth--;
				rootHandler.endElement(uri, localName, qName);
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException
			{
				if (depth > 0)
					rootHandler.characters(ch, start, length);
			}
		};
		try
		{
			parser.parse(source, dispatcher);
		} catch (SAXException e)
		{
			Throwable cause = e;
			while (cause != null)
			{
				if (cause instanceof AbortedException)
					throw (AbortedException) cause;
				Throwable next = cause instanceof SAXException ? ((SAXException) cause).getException() : cause.getCause();
				cause = (next == cause) ? null : next;
			}
			throw new IOException("Could not parse " + rootElementName + ": " + e.getMessage(), e);
		}
		return rootHandler.getObject();
	}
}
