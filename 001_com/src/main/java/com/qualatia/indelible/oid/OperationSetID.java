/*
 * ObjectID subtype whose package-private constructor limits creation of these IDs to code in the
 * oid package.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies an OperationSet. Type code 1.
 */
public class OperationSetID extends ObjectID
{
	private static final long serialVersionUID = 223819037984850769L;

	public static final byte kTypeCode = 1;

	OperationSetID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
