/*
 * MessagePack form of LoggingRange, holding start and finish as public fields and rebuilding the
 * range through its constructor.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.msgpack.MsgPackSerializer;

import org.msgpack.annotation.Message;

@Message
public class LoggingRangeMsgPack implements MsgPackSerializer<LoggingRange> 
{
	public long start, finish;
	
	/**
	 * Needed so MessagePack can create an instance before filling its fields.
	 */
	public LoggingRangeMsgPack()
	{
		
	}
	
	public LoggingRangeMsgPack(LoggingRange range)
	{
		this.start = range.getStart();
		this.finish = range.getFinish();
	}
	@Override
	public LoggingRange getObject() 
	{
		// A start greater than finish throws IllegalArgumentException.
		return new LoggingRange(start, finish);
	}

}
