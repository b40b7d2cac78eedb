package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;

/**
 * This is the server side of a destination. Callers get a BackupSession from it through
 * startBackupSession.
 */
public interface BackupServer
{
	public abstract boolean supportsSegmentCheck();

	
	/**
	 * Starts a backup session on this server.
	 * @param loggerGroup
	 * @param trashCanOwner
	 * @return
	 * @throws IOException
	 * @throws AbortedException
	 */
	public abstract BackupSession startBackupSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) throws IOException, AbortedException;

}
