/*
 * Packs an Integer as its public int field and boxes it again in getObject(); a null argument
 * throws.
 */
package com.qualatia.util.msgpack;

import org.msgpack.annotation.Message;

@Message
public class IntegerMsgPackSerializer implements MsgPackSerializer<Integer>
{
	public int value;

	public IntegerMsgPackSerializer()
	{
	}

	public IntegerMsgPackSerializer(Integer value)
	{
		this.value = value.intValue();
	}

	@Override
	public Integer getObject()
	{
		return Integer.valueOf(value);
	}
}
