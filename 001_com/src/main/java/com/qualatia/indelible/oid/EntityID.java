package com.qualatia.indelible.oid;

/**
 * Identifies an entity (a client or server) in authentication. Type code 16.
 */
public class EntityID extends ObjectID
{
	private static final long serialVersionUID = 553722091405668087L;

	public static final byte kTypeCode = 16;

	EntityID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
