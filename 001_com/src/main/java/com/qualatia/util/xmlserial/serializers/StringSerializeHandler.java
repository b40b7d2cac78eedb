package com.qualatia.util.xmlserial.serializers;

public class StringSerializeHandler extends TextSerializeHandler<String>
{
	public StringSerializeHandler()
	{
		this(true);
	}

	/**
	 * With encodeBadUnicode false the string is written as is, so characters XML cannot hold make
	 * the output unreadable.
	 */
	public StringSerializeHandler(boolean encodeBadUnicode)
	{
		super(encodeBadUnicode);
	}

	@Override
	protected String toText(String value)
	{
		return value;
	}
}
