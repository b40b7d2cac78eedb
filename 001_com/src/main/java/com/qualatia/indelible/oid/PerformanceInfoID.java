/*
 * ObjectID subtype for performance records; its package-private constructor means only oid package
 * code can build one.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies a PerformanceInfo. Type code 10.
 */
public class PerformanceInfoID extends ObjectID
{
	private static final long serialVersionUID = 3505798889377813499L;

	public static final byte kTypeCode = 10;

	PerformanceInfoID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
