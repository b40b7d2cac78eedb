/*
 * Written as "09-" plus generator and number; the code 9 is registered in ObjectIDFactory's static
 * initializer.
 */
package com.qualatia.indelible.oid;

/**
 * Identifies a FileOperationQueue. Type code 9.
 */
public class FileOperationQueueID extends ObjectID
{
	private static final long serialVersionUID = -508413878696492018L;

	public static final byte kTypeCode = 9;

	FileOperationQueueID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
