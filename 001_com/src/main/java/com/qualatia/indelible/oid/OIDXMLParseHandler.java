package com.qualatia.indelible.oid;

import com.qualatia.util.xmlserial.parsehandlers.TextParseHandler;

/**
 * Reads what OIDXMLSerializeHandler writes back into an ID of the same class; an empty element
 * reads as null.
 */
public class OIDXMLParseHandler extends TextParseHandler<ObjectID>
{
	@Override
	protected ObjectID convert(String elementText)
	{
		String idString = elementText.trim();
		if (idString.length() == 0)
			return null;
		return ObjectIDFactory.reconstituteFromString(idString);
	}

	public ObjectID getValue()
	{
		return getObject();
	}
}
