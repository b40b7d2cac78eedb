/*
 * ObjectID kind with type code 6, whose string form begins "06-".
 */
package com.qualatia.indelible.oid;

/**
 * Identifies a rule set. Type code 6.
 */
public class IndelibleRuleSetID extends ObjectID
{
	private static final long serialVersionUID = 6515515488570000345L;

	public static final byte kTypeCode = 6;

	/**
	 * Package-private; reached reflectively by ObjectIDFactory.createID.
	 */
	IndelibleRuleSetID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
