/*
 * Parses a list of segmentInfo elements into a SegmentInfo array, handing each element to a
 * SegmentInfoParseHandler.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.xmlserial.parsehandlers.ArrayParseHandler;

public class SplitFileInfoParseHandler extends ArrayParseHandler<SegmentInfo>
{
	public SplitFileInfoParseHandler()
	{
		super("segmentInfo", new SegmentInfoParseHandler());
	}
	
	@Override
	public SegmentInfo[] getObject()
	{
		// The zero-length array only fixes the runtime element type of the array returned.
		return getValue(new SegmentInfo[0]);
	}

}
