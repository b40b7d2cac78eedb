/*
 * Reads the element's text as a String, keeping its whitespace and decoding it if encoded.
 */
package com.qualatia.util.xmlserial.parsehandlers;

public class StringParseHandler extends TextParseHandler<String>
{
	@Override
	protected String convert(String elementText)
	{
		return elementText;
	}

	public String getValue()
	{
		return getObject();
	}
}
