/*
 * ObjectIDFactory builds this for type 8, from getNewOID or from a string starting "08-".
 */
package com.qualatia.indelible.oid;

/**
 * Identifies an Inventory. Type code 8.
 */
public class InventoryID extends ObjectID
{
	private static final long serialVersionUID = -4650341577778643104L;

	public static final byte kTypeCode = 8;

	InventoryID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
