/*
 * Writes a Boolean as "true" or "false", unencoded, which BooleanParseHandler reads back.
 */
package com.qualatia.util.xmlserial.serializers;

public class BooleanSerializeHandler extends TextSerializeHandler<Boolean>
{
	public BooleanSerializeHandler()
	{
		super(false);
	}

	@Override
	protected String toText(Boolean value)
	{
		return value.toString();
	}
}
