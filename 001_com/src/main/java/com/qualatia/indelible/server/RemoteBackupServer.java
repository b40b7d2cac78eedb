/*
 * RMI interface that lets a client ask a backup-server process whether it supports segment checks
 * and start a backup session there, receiving a remote session back.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.RemoteLoggerGroup;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A BackupServer running in a backup-server process, as BackupServerManager hands it out.
 */
public interface RemoteBackupServer extends Remote
{
	public boolean supportsSegmentCheck() throws RemoteException;

	public RemoteBackupSession startBackupSession(RemoteLoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
		throws RemoteException, IOException, AbortedException;
}
