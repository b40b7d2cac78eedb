/*
 * MessagePack form of a whole split file, stored as an array of per-segment MessagePack records.
 * Conversion runs element by element in both directions and keeps the array's length and order.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.msgpack.MsgPackSerializer;

import org.msgpack.annotation.Message;

@Message
public class SplitFileInfoMsgPack implements MsgPackSerializer<SegmentInfo[]>
{
	public SegmentInfoMsgPack[] segmentInfo;
	
	public SplitFileInfoMsgPack()
	{
		
	}
	
	public SplitFileInfoMsgPack(SegmentInfo[] segmentInfo)
	{
		// The result has the same length and order as the input, so segment i stays at index i; an
		// empty input gives an empty array.
		this.segmentInfo = new SegmentInfoMsgPack[segmentInfo.length];
		for (int curSegmentInfoNum = 0; curSegmentInfoNum < segmentInfo.length; curSegmentInfoNum++)
			this.segmentInfo[curSegmentInfoNum] = new SegmentInfoMsgPack(segmentInfo[curSegmentInfoNum]);
	}
	
	@Override
	public SegmentInfo[] getObject()
	{
		SegmentInfo[] returnInfo = new SegmentInfo[segmentInfo.length];
		for (int curSegmentInfoNum = 0; curSegmentInfoNum < segmentInfo.length; curSegmentInfoNum++)
			returnInfo[curSegmentInfoNum] = segmentInfo[curSegmentInfoNum].getObject();
		return returnInfo;
	}

}
