/*
 * ID kind that ObjectIDFactory.createID builds after finding this class from type code 3 in its
 * registry.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies an ExecutionPlanStatus. Type code 3.
 */
public class ExecutionPlanStatusID extends ObjectID
{
	private static final long serialVersionUID = 6718785971029689562L;

	public static final byte kTypeCode = 3;

	ExecutionPlanStatusID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
