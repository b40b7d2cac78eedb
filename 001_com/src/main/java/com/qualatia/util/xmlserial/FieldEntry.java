package com.qualatia.util.xmlserial;

/**
 * One field value to be written by ObjectToXMLSerializer.serializeFields.
 */
public class FieldEntry
{
	private String fieldName;
	private Object value;

	public FieldEntry(String fieldName, Object value)
	{
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public Object getValue()
	{
		return value;
	}
}
