package com.qualatia.util.xmlserial.serializers;

import com.qualatia.util.XMLUtils;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of the leaf handlers: writes the value's text as the only content of its element. With
 * encode set, text that XML cannot carry as is gets written encoded (see XMLUtils).
 */
public abstract class TextSerializeHandler<T> implements XMLObjectSerializeHandler<T>
{
	private boolean encode;

	protected TextSerializeHandler(boolean encode)
	{
		this.encode = encode;
	}

	protected abstract String toText(T value);

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, T objectToSerialize, PauserControlleeIF pauser)
		throws SAXException, AbortedException
	{
		if (pauser != null)
			pauser.checkPauseAndAbort();
		String text = toText(objectToSerialize);
		AttributesImpl attrs = new AttributesImpl();
		if (encode && XMLUtils.needsEncoding(text))
		{
			attrs.addAttribute("", "", XMLUtils.kEncodedAttrName, "CDATA", "true");
			text = XMLUtils.encodeString(text);
		}
		xmlHandler.startElement("", "", fieldName, attrs);
		xmlHandler.characters(text.toCharArray(), 0, text.length());
		xmlHandler.endElement("", "", fieldName);
	}
}
