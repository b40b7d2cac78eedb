/*
 * Writes an array as one element named by the field, holding one item element per non-null entry.
 * Each item is written by the item handler under the same item name, which is the layout
 * ArrayParseHandler reads.
 */
package com.qualatia.util.xmlserial.serializers;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an array as an element holding one item element per entry, each written by the item
 * handler. Null entries are left out.
 */
public class ArraySerializeHandler<T> implements XMLObjectSerializeHandler<T[]>
{
	private String itemElementName;
	private XMLObjectSerializeHandler<T> itemHandler;

	public ArraySerializeHandler(String itemElementName, XMLObjectSerializeHandler<T> itemHandler)
	{
		this.itemElementName = itemElementName;
		this.itemHandler = itemHandler;
	}

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, T[] objectToSerialize, PauserControlleeIF pauser)
		throws SAXException, AbortedException, IOException
	{
		if (pauser != null)
			pauser.checkPauseAndAbort();
		// An empty array still writes its element, so it reads back as an empty array rather than
		// null.
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		for (T curItem : objectToSerialize)
		{
			// A null entry is skipped, so {a, null, b} reads back as two items and later items
			// shift down one index.
			if (curItem != null)
				itemHandler.serializeObject(itemElementName, xmlHandler, curItem, pauser);
		}
		xmlHandler.endElement("", "", fieldName);
	}
}
