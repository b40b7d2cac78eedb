package com.qualatia.util.xmlserial.parsehandlers;

import com.qualatia.util.XMLUtils;
import com.qualatia.util.xmlserial.XMLObjectParseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base of the leaf handlers: collects the text of its element (decoding it if the element is
 * marked encoded) and converts it to a value when the element ends.
 */
public abstract class TextParseHandler<T> extends XMLObjectParseHandler<T>
{
	private StringBuilder text;
	private boolean encoded;
	private int depth;
	private T value;

	protected abstract T convert(String elementText);

	@Override
	public T getObject()
	{
		return value;
	}

	@Override
	public void reset()
	{
		text = null;
		depth = 0;
		value = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (depth++ == 0)
		{
			text = new StringBuilder();
			encoded = "true".equals(attributes.getValue(XMLUtils.kEncodedAttrName));
			value = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (depth == 1)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (--depth > 0)
			return;
		String elementText = text.toString();
		try
		{
			if (encoded)
				elementText = XMLUtils.decodeString(elementText);
			value = convert(elementText);
		} catch (IllegalArgumentException e)
		{
			throw new SAXException("Bad value for element " + qName + ": " + e.getMessage(), e);
		}
	}
}
