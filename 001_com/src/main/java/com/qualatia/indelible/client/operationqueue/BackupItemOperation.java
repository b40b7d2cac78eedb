package com.qualatia.indelible.client.operationqueue;

import java.io.Serializable;

/**
 * These are the operations that we can do on a BackupItem
 *
 */
public enum BackupItemOperation implements Serializable
{
	/**
	 * These numbers are written as the operation field and mapped back through getOperationNum, so
	 * existing values must not change.
	 */
	kNoOperation(0),		// Do nothing
	kCopyOperation(1),		// Copy this object
	kDeleteOperation(2),	// Delete this object
	kConflictOperation(3);	// A conflict occurred

	private int operationNum;
	
	/**
	 * Throws IllegalArgumentException for an unknown number.
	 */
	public static BackupItemOperation getOperationForNum(int operation)
	{
		BackupItemOperation operationEnum = null;
		for (BackupItemOperation checkOperation:BackupItemOperation.values())
		{
			
			if (checkOperation.getOperationNum() == operation)
				operationEnum = checkOperation;
		}
		if (operationEnum == null)
			throw new IllegalArgumentException("Unknown operation num "+operation);
		return operationEnum;
	}
	
	private BackupItemOperation(int operationNum)
	{
		this.operationNum = operationNum;
	}
	
	public int getOperationNum()
	{
		return operationNum;
	}
}
