package com.qualatia.indelible.oid;

/**
 * Identifies a file system object. Type code 17.
 */
public class IndelibleFSObjectID extends ObjectID
{
	private static final long serialVersionUID = -6449667864589642553L;

	public static final byte kTypeCode = 17;

	IndelibleFSObjectID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
