/*
 * Writes a Long in decimal, unencoded, which LongParseHandler reads back.
 */
package com.qualatia.util.xmlserial.serializers;

public class LongSerializeHandler extends TextSerializeHandler<Long>
{
	public LongSerializeHandler()
	{
		super(false);
	}

	@Override
	protected String toText(Long value)
	{
		return value.toString();
	}
}
