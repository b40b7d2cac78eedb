/*
 * Builds a Root from XML. It maps the rootNum, rootID and rootInfo fields to integer, long and
 * encoded-string sub-handlers, then reads their parsed values back into a new Root.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

class RootParseHandler extends XMLToObjectHandler<Root>
{
	IntegerParseHandler rootNumParseHandler = new IntegerParseHandler();
	LongParseHandler rootIDParseHandler = new LongParseHandler();
	EncodedStringParseHandler rootInfoParseHandler = new EncodedStringParseHandler();
	RootParseHandler()
	{
		// Each mapping ties an XML field name to the sub-handler that parses and keeps its value.
		// getValue later reads those same handler fields.
		XMLFieldParseInfo[] mappings = 
	    	{
				new XMLFieldParseInfo("rootNum", rootNumParseHandler, false),
				new XMLFieldParseInfo("rootID", rootIDParseHandler, false),
				new XMLFieldParseInfo("rootInfo", rootInfoParseHandler, false)
	    	};
	    	this.setMappings(mappings);
	}
	@Override
	public Root getObject()
	{
		return getValue();
	}
	
	/**
	 * Creates a new Root on each call from the sub-handlers' current values. getObject delegates
	 * here, so both methods return equal but distinct objects.
	 */
	public Root getValue()
	{
		Root returnRoot = new Root(rootNumParseHandler.getValue(), rootIDParseHandler.getValue(), rootInfoParseHandler.getValue());
		return returnRoot;
	}
}
