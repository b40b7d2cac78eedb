package com.qualatia.indelible.oid;

import com.qualatia.util.xmlserial.serializers.TextSerializeHandler;

/**
 * Writes an ObjectID as its string form; a null ID as an empty element.
 */
public class OIDXMLSerializeHandler extends TextSerializeHandler<ObjectID>
{
	public OIDXMLSerializeHandler()
	{
		super(false);
	}

	@Override
	protected String toText(ObjectID value)
	{
		return value != null ? value.toString() : "";
	}
}
