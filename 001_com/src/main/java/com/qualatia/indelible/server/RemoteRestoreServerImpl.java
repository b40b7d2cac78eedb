/*
 * Exposes a local RestoreServer over RMI by forwarding remote calls to the wrapped server.
 * Starting a restore session builds a logger group, asks the local server for a session and
 * returns that session wrapped in RemoteRestoreSessionImpl. The temporary inventory ID is
 * available only when the wrapped server is a LocalMultiVolumeRestoreServer; for any other server
 * the method returns null.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

import org.apache.log4j.Logger;

public class RemoteRestoreServerImpl extends UnicastRemoteObject implements RemoteRestoreServer
{
	/**
	 * Set once by a constructor, which rejects null, so every forwarded call can use it without a
	 * check.
	 */
	private transient RestoreServer localRestoreServer;
	
	private static final long serialVersionUID = -2198210694283681610L;


	public RemoteRestoreServerImpl(RestoreServer localRestoreServer) throws RemoteException
	{
		super();
		if (localRestoreServer == null)
			throw new IllegalArgumentException("localRestoreServer cannot be null");
		this.localRestoreServer = localRestoreServer;
	}
	
	public RemoteRestoreServerImpl(RestoreServer localRestoreServer, int port) throws RemoteException
	{
		super(port);
		if (localRestoreServer == null)
			throw new IllegalArgumentException("localRestoreServer cannot be null");
		this.localRestoreServer = localRestoreServer;
	}

	public RemoteRestoreServerImpl(RestoreServer localRestoreServer, int port, RMIClientSocketFactory csf,
			RMIServerSocketFactory ssf) throws RemoteException
	{
		super(port, csf, ssf);
		if (localRestoreServer == null)
			throw new IllegalArgumentException("localRestoreServer cannot be null");
		this.localRestoreServer = localRestoreServer;
	}

	@Override
	public void close() throws IOException, RemoteException, AbortedException
	{
		// The remote close takes no arguments, so null is passed for the local close's parameter.
		localRestoreServer.close(null);
	}

	@Override
	public Date[] getRootDates(BackupSrc src) throws IOException, RemoteException
	{
		return localRestoreServer.getRootDates(src);
	}

    @Override
    public InventoryID getTempInventoryID() throws RemoteException
    {
        // Only this server type supplies a temporary inventory ID; for any other type the caller
        // receives null.
        if (localRestoreServer instanceof LocalMultiVolumeRestoreServer)
        {
            return ((LocalMultiVolumeRestoreServer)localRestoreServer).getTempInventoryID();
        }
        return null;
    }

    @Override
	public RemoteRestoreSession startRestoreSession() throws RemoteException, IOException, AbortedException
	{
        // The cast succeeds only if log4j returns an IndelibleLogger for this name; otherwise
        // ClassCastException ends the call before any session is created.
        IndelibleLogger logger = (IndelibleLogger) Logger.getLogger("com.qualatia.indelible");
        // The same logger fills all four slots of the group, so all four entries write to one
        // logger.
        LoggerGroup<RestoreLoggerPhases> restoreLoggerGroup = new LocalLoggerGroup<RestoreLoggerPhases>(
                new IndelibleLogger[] { logger, logger, logger, logger });
		// Session creation happens first on the local server, and its IOException or
		// AbortedException reaches the remote caller unchanged.
		return new RemoteRestoreSessionImpl(localRestoreServer.createRestoreSession(restoreLoggerGroup));
	}

}
