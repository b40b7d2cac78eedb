/*
 * Package-private value holder pairing a client file with the byte and object counts to back up
 * for it, set in the constructor and read through getters.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;

class BackupFileCompletionInfo
{
	ClientFile curFile;
	long bytesToBackup;
	int objectsToBackup;
	
	public BackupFileCompletionInfo(ClientFile curFile, long bytesToBackup, int objectsToBackup)
	{
		this.curFile = curFile;
		this.bytesToBackup = bytesToBackup;
		this.objectsToBackup = objectsToBackup;
	}

	public ClientFile getCurFile()
	{
		return curFile;
	}

	public long getBytesToBackup()
	{
		return bytesToBackup;
	}

	public int getObjectsToBackup()
	{
		return objectsToBackup;
	}
	
}
