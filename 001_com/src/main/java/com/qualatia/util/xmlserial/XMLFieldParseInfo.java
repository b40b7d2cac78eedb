package com.qualatia.util.xmlserial;

/**
 * Maps a field (element) name to the handler that reads it. A multiple field may occur any number
 * of times; its values are collected in an ArrayList in element order.
 */
public class XMLFieldParseInfo
{
	private String fieldName;
	private XMLObjectParseHandler<?> handler;
	private boolean multiple;

	public XMLFieldParseInfo(String fieldName, XMLObjectParseHandler<?> handler, boolean multiple)
	{
		this.fieldName = fieldName;
		this.handler = handler;
		this.multiple = multiple;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public XMLObjectParseHandler<?> getHandler()
	{
		return handler;
	}

	public boolean isMultiple()
	{
		return multiple;
	}
}
