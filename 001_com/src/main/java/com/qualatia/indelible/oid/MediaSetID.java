/*
 * Type-4 ObjectID kind; since equals compares classes, it never equals another kind with the same
 * numbers.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies a MediaSet. Type code 4.
 */
public class MediaSetID extends ObjectID
{
	private static final long serialVersionUID = 5369118103311256814L;

	public static final byte kTypeCode = 4;

	MediaSetID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
