/*
 * Rebuilds a SegmentInfo from XML. Each of the three child elements is routed to its own value
 * parser, and the three parsed values are then combined into a new record.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

public class SegmentInfoParseHandler extends XMLToObjectHandler<SegmentInfo>
{
	private IntegerParseHandler volumeNumParseHandler = new IntegerParseHandler();
	private LongParseHandler segmentLengthParseHandler = new LongParseHandler();
	private EncodedStringParseHandler fileNameParseHandler = new EncodedStringParseHandler();
	
	public SegmentInfoParseHandler()
	{
		// These element names must match the ones SegmentInfoSerializeHandler writes, or the
		// fields will not be parsed back.
		XMLFieldParseInfo[] mappings = {
				new XMLFieldParseInfo("volumeNum", volumeNumParseHandler, false), 
				new XMLFieldParseInfo("segmentLength", segmentLengthParseHandler, false),
				new XMLFieldParseInfo("segmentFileName", fileNameParseHandler, false)
		};
		setMappings(mappings);
	}

	@Override
	public SegmentInfo getObject()
	{
		return getValue();
	}

	@Override
	public SegmentInfo getValue()
	{
		// Builds a new object from whatever the three child parsers hold at the time of the call,
		// so it should be read only after the element has been fully parsed.
		return new SegmentInfo(volumeNumParseHandler.getValue(), segmentLengthParseHandler.getValue(),
				fileNameParseHandler.getValue());
	}
}
