/*
 * Reads a Boolean from "true" or "false" in any case, ignoring surrounding whitespace.
 */
package com.qualatia.util.xmlserial.parsehandlers;

public class BooleanParseHandler extends TextParseHandler<Boolean>
{
	@Override
	protected Boolean convert(String elementText)
	{
		String trimmed = elementText.trim();
		if (trimmed.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (trimmed.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		// TextParseHandler turns this into a SAXException naming the element.
		throw new IllegalArgumentException("not a boolean: " + trimmed);
	}

	/**
	 * false if no element was read.
	 */
	public boolean getValue()
	{
		Boolean value = getObject();
		return value != null && value.booleanValue();
	}
}
