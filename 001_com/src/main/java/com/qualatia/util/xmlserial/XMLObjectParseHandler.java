package com.qualatia.util.xmlserial;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one object from the SAX events of its element. The handler receives the start tag of its
 * own element first, then everything inside it, then its own end tag. A handler may be reused for
 * several elements; each start of its own element begins a new value.
 */
public abstract class XMLObjectParseHandler<T> extends DefaultHandler
{
	/**
	 * The value read from the last element, or null (or the type's default) if none was read since
	 * the last reset.
	 */
	public abstract T getObject();

	/**
	 * Forgets any value read, so an absent element reads as missing.
	 */
	public void reset()
	{
	}
}
