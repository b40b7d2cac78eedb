/*
 * Reads a decimal int from trimmed text; text that is not a number fails the parse.
 */
package com.qualatia.util.xmlserial.parsehandlers;

public class IntegerParseHandler extends TextParseHandler<Integer>
{
	@Override
	protected Integer convert(String elementText)
	{
		// NumberFormatException is an IllegalArgumentException, so TextParseHandler reports it
		// with the element name.
		return Integer.valueOf(elementText.trim());
	}

	/**
	 * 0 if no element was read.
	 */
	public int getValue()
	{
		Integer value = getObject();
		return value != null ? value.intValue() : 0;
	}
}
