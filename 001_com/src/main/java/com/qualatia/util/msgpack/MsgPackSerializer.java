package com.qualatia.util.msgpack;

/**
 * MessagePack form of a T. Implementations are @Message classes with public fields, a
 * no-argument constructor (used when reading) and a constructor taking the T they pack.
 */
public interface MsgPackSerializer<T>
{
	/**
	 * Builds the object from the packed fields.
	 */
	public T getObject();
}
