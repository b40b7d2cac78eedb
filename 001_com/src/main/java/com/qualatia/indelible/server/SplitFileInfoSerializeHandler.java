/*
 * Writes a SegmentInfo array as repeated segmentInfo elements, passing each entry to a
 * SegmentInfoSerializeHandler.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.xmlserial.serializers.ArraySerializeHandler;

public class SplitFileInfoSerializeHandler extends ArraySerializeHandler<SegmentInfo>
{
	public static final String kSegmentInfoElementName = "segmentInfo";
	public SplitFileInfoSerializeHandler() {
		super(kSegmentInfoElementName, new SegmentInfoSerializeHandler());
	}

}
