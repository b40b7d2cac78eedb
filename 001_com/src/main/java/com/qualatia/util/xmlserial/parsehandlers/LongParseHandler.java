/*
 * Reads a decimal long from trimmed text; text that is not a number fails the parse.
 */
package com.qualatia.util.xmlserial.parsehandlers;

public class LongParseHandler extends TextParseHandler<Long>
{
	@Override
	protected Long convert(String elementText)
	{
		// NumberFormatException is an IllegalArgumentException, so TextParseHandler reports it
		// with the element name.
		return Long.valueOf(elementText.trim());
	}

	/**
	 * 0 if no element was read.
	 */
	public long getValue()
	{
		Long value = getObject();
		return value != null ? value.longValue() : 0L;
	}
}
