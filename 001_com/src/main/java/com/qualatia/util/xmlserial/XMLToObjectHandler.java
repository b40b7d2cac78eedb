package com.qualatia.util.xmlserial;

import com.qualatia.util.logging.DebugLogMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an element whose children are fields. Each child element is handed to the handler mapped
 * to its name; when the child ends, that handler's getObject() is stored in returnValues under the
 * field name (in an ArrayList for multiple fields). Children with no mapping are skipped.
 */
public abstract class XMLToObjectHandler<T> extends XMLObjectParseHandler<T>
{
	protected HashMap<String, Object> returnValues = new HashMap<String, Object>();
	private HashMap<String, XMLFieldParseInfo> mappings = new HashMap<String, XMLFieldParseInfo>();
	private boolean inElement, parsed;
	private XMLFieldParseInfo curField;
	private int fieldDepth;

	protected void setMappings(XMLFieldParseInfo[] fieldMappings)
	{
		mappings.clear();
		for (XMLFieldParseInfo curMapping : fieldMappings)
			mappings.put(curMapping.getFieldName(), curMapping);
	}

	public T getValue()
	{
		return getObject();
	}

	/**
	 * True once the start of this handler's own element has been seen since the last reset.
	 */
	protected boolean wasParsed()
	{
		return parsed;
	}

	@Override
	public void reset()
	{
		returnValues.clear();
		inElement = false;
		parsed = false;
		curField = null;
		fieldDepth = 0;
		for (XMLFieldParseInfo curMapping : mappings.values())
			curMapping.getHandler().reset();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!inElement)
		{
			reset();
			inElement = true;
			parsed = true;
			return;
		}
		if (fieldDepth == 0)
		{
			curField = mappings.get(qName);
			if (curField == null)
				Logger.getLogger(getClass()).debug(new DebugLogMessage("Skipping unmapped element {0}", qName));
		}
		fieldDepth++;
		if (curField != null)
			curField.getHandler().startElement(uri, localName, qName, attributes);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (fieldDepth == 0)
		{
			inElement = false;
			return;
		}
		fieldDepth--;
		if (curField == null)
			return;
		curField.getHandler().endElement(uri, localName, qName);
		if (fieldDepth == 0)
		{
			Object value = curField.getHandler().getObject();
			if (curField.isMultiple())
			{
				ArrayList<Object> values = (ArrayList<Object>) returnValues.get(curField.getFieldName());
				if (values == null)
				{
					values = new ArrayList<Object>();
					returnValues.put(curField.getFieldName(), values);
				}
				values.add(value);
			}
			else
			{
				returnValues.put(curField.getFieldName(), value);
			}
			curField = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (curField != null)
			curField.getHandler().characters(ch, start, length);
	}
}
