package com.qualatia.util.xmlserial;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes one object as an element named fieldName through SAX events.
 */
public interface XMLObjectSerializeHandler<T>
{
	public void serializeObject(String fieldName, ContentHandler xmlHandler, T objectToSerialize, PauserControlleeIF pauser)
		throws SAXException, AbortedException, IOException;
}
