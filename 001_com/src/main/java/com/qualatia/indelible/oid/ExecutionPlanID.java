/*
 * An ObjectID subclass that ObjectIDFactory builds reflectively through its two-argument
 * constructor; its string form starts "02-".
 */
package com.qualatia.indelible.oid;

/**
 * Identifies an ExecutionPlan. Type code 2.
 */
public class ExecutionPlanID extends ObjectID
{
	private static final long serialVersionUID = -713347399036517271L;

	public static final byte kTypeCode = 2;

	ExecutionPlanID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
