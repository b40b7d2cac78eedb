/*
 * Writes a string value as one SAX element named after the field. The pause/abort check runs
 * before any output. The text is then copied char by char into a fresh array and passed in a
 * single characters call.
 */
package com.qualatia.util.xmlserial.serializers;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SDDLSerializeHandler implements XMLObjectSerializeHandler<String>
{
	public SDDLSerializeHandler()
	{
		this(true);
	}
	
	public SDDLSerializeHandler(boolean encodeBadUnicode)
	{
		
	}
	
	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler,
			String objectToSerialize, PauserControlleeIF pauser)
			throws SAXException, AbortedException 
	{
		// A null pauser skips the pause/abort check. An abort throws before startElement, so no
		// partial element is written.
		if (pauser != null)
			pauser.checkPauseAndAbort();
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		char [] outputChars = new char [objectToSerialize.length()];
		for (int i = 0; i < objectToSerialize.length(); i++)	// Make sure we have a 1:1 character correspondance no matter what
		{
			outputChars[i] = objectToSerialize.charAt(i);
		}
		xmlHandler.characters(outputChars, 0, outputChars.length);
		xmlHandler.endElement("", "", fieldName);
	}
}
