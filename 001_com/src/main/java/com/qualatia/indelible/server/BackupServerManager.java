/*
 * Remote interface that reports a server plan ID and returns a RemoteBackupServer for a
 * destination, version time, incremental level and remote logger group; every method can throw
 * RemoteException, and BackupDest is Serializable so it can be passed across the call.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.RemoteLoggerGroup;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface BackupServerManager extends Remote
{
	public String getServerPlanID() throws RemoteException;

	public RemoteBackupServer getBackupServer(BackupDest backupDestination, Date versionTime, int incrementalLevel,
			RemoteLoggerGroup<BackupLoggerPhases> loggerGroup, boolean readOnly) throws RemoteException, IOException,
			KeysDontMatchException;
}
