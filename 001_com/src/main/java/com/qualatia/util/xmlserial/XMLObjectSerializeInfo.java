package com.qualatia.util.xmlserial;

/**
 * Maps a field (element) name to the handler that writes its value.
 */
public class XMLObjectSerializeInfo
{
	private String fieldName;
	private XMLObjectSerializeHandler<?> handler;

	public XMLObjectSerializeInfo(String fieldName, XMLObjectSerializeHandler<?> handler)
	{
		this.fieldName = fieldName;
		this.handler = handler;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public XMLObjectSerializeHandler<?> getHandler()
	{
		return handler;
	}
}
