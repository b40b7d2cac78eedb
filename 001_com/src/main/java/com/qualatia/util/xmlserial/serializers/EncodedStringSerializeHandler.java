package com.qualatia.util.xmlserial.serializers;

/**
 * Writes any string so that EncodedStringParseHandler reads back exactly the same characters.
 */
public class EncodedStringSerializeHandler extends StringSerializeHandler
{
	public EncodedStringSerializeHandler()
	{
		super(true);
	}
}
