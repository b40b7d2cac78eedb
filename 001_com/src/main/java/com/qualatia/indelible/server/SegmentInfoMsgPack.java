/*
 * MessagePack form of SegmentInfo. The msgpack library fills the public fields after calling the
 * no-argument constructor, or they are copied from a SegmentInfo. getObject then builds a new
 * SegmentInfo from the current field values.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.msgpack.MsgPackSerializer;

import org.msgpack.annotation.Message;

@Message
public class SegmentInfoMsgPack implements MsgPackSerializer<SegmentInfo>
{
	public int volumeNum;
	public long segmentLength;
	public String segmentFileName;
	public SegmentInfoMsgPack()
	{
		
	}
	
	public SegmentInfoMsgPack(SegmentInfo segmentInfo)
	{
		volumeNum = segmentInfo.getVolumeNum();
		segmentLength = segmentInfo.getSegmentLength();
		segmentFileName = segmentInfo.getSegmentFileName();
	}
	
	@Override
	public SegmentInfo getObject()
	{
		return new SegmentInfo(volumeNum, segmentLength, segmentFileName);
	}

}
