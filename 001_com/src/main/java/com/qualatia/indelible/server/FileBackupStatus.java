/*
 * Backup status codes numbered 0 to 4. A static block builds an array indexed by number, so
 * getStatusForNum maps a number back to its constant with one array read.
 */
package com.qualatia.indelible.server;

public enum FileBackupStatus
{
	kNoBackup(0),
	kBackupNewFile(1),
	kBackupChangedFile(2),
	kBackupDeletedFile(3),
	kBackupChildChanged(4);
	
	private static FileBackupStatus [] lookup;
	
	static
	{
		int maxNum = 0;
		for (FileBackupStatus s:FileBackupStatus.values())
		{
			if (s.getOperationNum() > maxNum)
				maxNum = s.getOperationNum();
		}
		// Length is the highest number plus one, here 4 + 1 = 5. Any number outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		lookup = new FileBackupStatus[maxNum + 1];
		for (FileBackupStatus s:FileBackupStatus.values())
			lookup[s.getOperationNum()] = s;
	}
	private int operationNum;
	
	private FileBackupStatus(int operationNum)
	{
		this.operationNum = operationNum;
	}
	
	public int getOperationNum()
	{
		return operationNum;
	}
	
	public static FileBackupStatus getStatusForNum(int statusNum)
	{
		return lookup[statusNum];
	}
}
