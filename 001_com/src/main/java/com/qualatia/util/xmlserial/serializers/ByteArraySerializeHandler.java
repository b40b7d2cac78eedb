package com.qualatia.util.xmlserial.serializers;

import java.util.Base64;

/**
 * Writes bytes as Base64, read back by ByteArrayParseHandler.
 */
public class ByteArraySerializeHandler extends TextSerializeHandler<byte[]>
{
	public ByteArraySerializeHandler()
	{
		super(false);
	}

	@Override
	protected String toText(byte[] value)
	{
		return Base64.getEncoder().encodeToString(value);
	}
}
