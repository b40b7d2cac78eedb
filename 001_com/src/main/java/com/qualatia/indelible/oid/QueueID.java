/*
 * ObjectID subtype for queues, built from a generator ID and object number by code in this
 * package.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies a persistent Queue. Type code 7.
 */
public class QueueID extends ObjectID
{
	private static final long serialVersionUID = -1046565194536702867L;

	public static final byte kTypeCode = 7;

	QueueID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
