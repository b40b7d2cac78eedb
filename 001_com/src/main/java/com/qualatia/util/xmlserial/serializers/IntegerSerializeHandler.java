package com.qualatia.util.xmlserial.serializers;

public class IntegerSerializeHandler extends TextSerializeHandler<Integer>
{
	private int radix;

	public IntegerSerializeHandler()
	{
		this(10);
	}

	/**
	 * Values written in a radix other than 10 are for readers that know it; IntegerParseHandler
	 * reads decimal.
	 */
	public IntegerSerializeHandler(int radix)
	{
		super(false);
		this.radix = radix;
	}

	@Override
	protected String toText(Integer value)
	{
		return Integer.toString(value.intValue(), radix);
	}
}
