/*
 * Local backup session that passes null as the base constructor's fourth argument. Its
 * asynchronous file backup override only delegates to the base class.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.FilePackage;

public class IndelibleFSBackupSession extends LocalBackupSession 
{
	public IndelibleFSBackupSession(InternalBackupServer server,
			BackupDest destination, LoggerGroup<BackupLoggerPhases> loggerGroup)
	{
		super(server, destination, loggerGroup, null);
	}

	
	@Override
	protected void backupFileAsync(FilePackage sourceFilePackage,
			FileBackupStatus backupStatus,
			BackupFileCompletionInfo backupFileCompletionInfo) 
	{
		super.backupFileAsync(sourceFilePackage, backupStatus,
				backupFileCompletionInfo);
		
	}

}
