/*
 * Packs a Long as its public long field and boxes it again in getObject(); a null argument throws.
 */
package com.qualatia.util.msgpack;

import org.msgpack.annotation.Message;

@Message
public class LongMsgPackSerializer implements MsgPackSerializer<Long>
{
	public long value;

	public LongMsgPackSerializer()
	{
	}

	public LongMsgPackSerializer(Long value)
	{
		this.value = value.longValue();
	}

	@Override
	public Long getObject()
	{
		return Long.valueOf(value);
	}
}
