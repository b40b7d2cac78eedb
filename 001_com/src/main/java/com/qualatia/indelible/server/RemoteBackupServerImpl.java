/*
 * Sends both remote calls to the local BackupServer given at construction. A session started
 * locally is wrapped in a RemoteBackupSessionImpl together with the stored authentication before
 * it is returned to the remote caller.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.RemoteLoggerGroup;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports a local BackupServer; each session it starts is exported with the backup-server
 * process's entity authentication.
 */
public class RemoteBackupServerImpl extends UnicastRemoteObject implements RemoteBackupServer
{
	private static final long serialVersionUID = 7387251937613004218L;
	/**
	 * Transient: the local server and the authentication belong to this process and are not
	 * serialized with the exported object.
	 */
	private transient BackupServer localBackupServer;
	private transient EntityAuthentication ourAuthentication;

	public RemoteBackupServerImpl(BackupServer localBackupServer, EntityAuthentication ourAuthentication) throws RemoteException
	{
		// The null check throws here, at construction, rather than as a NullPointerException
		// inside a later remote call.
		if (localBackupServer == null)
			throw new IllegalArgumentException("localBackupServer cannot be null");
		this.localBackupServer = localBackupServer;
		this.ourAuthentication = ourAuthentication;
	}

	@Override
	public boolean supportsSegmentCheck()
	{
		return localBackupServer.supportsSegmentCheck();
	}

	@Override
	public RemoteBackupSession startBackupSession(RemoteLoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
		throws RemoteException, IOException, AbortedException
	{
		// An IOException or AbortedException from the local server passes unchanged to the remote
		// caller.
		return new RemoteBackupSessionImpl(localBackupServer.startBackupSession(loggerGroup, trashCanOwner), ourAuthentication);
	}
}
