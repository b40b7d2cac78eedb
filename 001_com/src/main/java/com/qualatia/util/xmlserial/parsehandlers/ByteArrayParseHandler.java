package com.qualatia.util.xmlserial.parsehandlers;

import java.util.Base64;

/**
 * Reads the Base64 text written by ByteArraySerializeHandler.
 */
public class ByteArrayParseHandler extends TextParseHandler<byte[]>
{
	@Override
	protected byte[] convert(String elementText)
	{
		return Base64.getMimeDecoder().decode(elementText.trim());
	}
}
