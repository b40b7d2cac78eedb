package com.qualatia.util.xmlserial.parsehandlers;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLObjectParseHandler;
import com.qualatia.util.xmlserial.XMLToObjectHandler;

import java.util.ArrayList;

/**
 * Reads an element holding any number of item elements, each read by the item handler, as written
 * by ArraySerializeHandler. Reads null when the element is absent, an empty array when it has no
 * items.
 */
public class ArrayParseHandler<T> extends XMLToObjectHandler<Object[]>
{
	private String itemElementName;

	public ArrayParseHandler(String itemElementName, XMLObjectParseHandler<T> itemHandler)
	{
		this.itemElementName = itemElementName;
		setMappings(new XMLFieldParseInfo[] { new XMLFieldParseInfo(itemElementName, itemHandler, true) });
	}

	@Override
	public Object[] getObject()
	{
		return getValue();
	}

	@Override
	public Object[] getValue()
	{
		return getValue(new Object[0]);
	}

	/**
	 * The items in a new array of the component type of typeArray (or typeArray itself if large
	 * enough).
	 */
	@SuppressWarnings("unchecked")
	public <A> A[] getValue(A[] typeArray)
	{
		if (!wasParsed())
			return null;
		ArrayList<Object> items = (ArrayList<Object>) returnValues.get(itemElementName);
		if (items == null)
			items = new ArrayList<Object>();
		return items.toArray(typeArray);
	}
}
