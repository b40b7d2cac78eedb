package com.qualatia.util.xmlserial;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base for handlers that write an object as an element of fields. Subclasses write their own start
 * and end tags and hand the field values to serializeFields, which writes each through the handler
 * mapped to its name.
 */
public abstract class ObjectToXMLSerializer<T> implements XMLObjectSerializeHandler<T>
{
	private HashMap<String, XMLObjectSerializeHandler<?>> handlers = new HashMap<String, XMLObjectSerializeHandler<?>>();

	protected ObjectToXMLSerializer(XMLObjectSerializeInfo[] mappings)
	{
		for (XMLObjectSerializeInfo curMapping : mappings)
			handlers.put(curMapping.getFieldName(), curMapping.getHandler());
	}

	/**
	 * Writes the entries in order. A null value writes nothing, so the field reads back as absent.
	 */
	protected void serializeFields(ContentHandler xmlHandler, List<FieldEntry> fieldEntries, PauserControlleeIF pauser)
		throws SAXException, AbortedException, IOException
	{
		serializeFields(xmlHandler, fieldEntries.toArray(new FieldEntry[fieldEntries.size()]), pauser);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void serializeFields(ContentHandler xmlHandler, FieldEntry[] fieldEntries, PauserControlleeIF pauser)
		throws SAXException, AbortedException, IOException
	{
		for (FieldEntry curEntry : fieldEntries)
		{
			if (pauser != null)
				pauser.checkPauseAndAbort();
			if (curEntry.getValue() == null)
				continue;
			XMLObjectSerializeHandler handler = handlers.get(curEntry.getFieldName());
			if (handler == null)
				throw new SAXException("No serialize handler mapped for field " + curEntry.getFieldName());
			handler.serializeObject(curEntry.getFieldName(), xmlHandler, curEntry.getValue(), pauser);
		}
	}
}
