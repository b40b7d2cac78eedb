/*
 * Exposes a local RestoreSession over RMI by forwarding each remote method to it unchanged. The
 * only method that changes a result is getRootForSource, which wraps the local
 * RestoreFileDescriptor in a RemoteRestoreFileDescriptorImpl and passes null through as null. Each
 * instance creates its own PauseAbort, but only the single-argument constructor hands it to the
 * local session through setPauser.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.PrivateKey;
import java.util.Date;

import org.apache.log4j.Logger;

public class RemoteRestoreSessionImpl extends UnicastRemoteObject implements RemoteRestoreSession
{
	private static final long serialVersionUID = 9164323003224959462L;
	/**
	 * Every remote method delegates to this session; this class keeps no restore state of its own.
	 */
	private RestoreSession localRestoreSession;
	/**
	 * Logs through the logger for this class; the two constructors that take a port never pass it
	 * to the local session.
	 */
	private PauseAbort pauser = new PauseAbort(Logger.getLogger(getClass()));
	/**
	 * Exports on an anonymous port through the UnicastRemoteObject default constructor and
	 * installs the pauser before any remote call can arrive.
	 */
	public RemoteRestoreSessionImpl(RestoreSession localRestoreSession) throws RemoteException
	{
		this.localRestoreSession = localRestoreSession;
		localRestoreSession.setPauser(pauser);
	}

	/**
	 * Exports on the given port; unlike the single-argument constructor it does not call
	 * setPauser.
	 */
	public RemoteRestoreSessionImpl(RestoreSession localRestoreSession, int port)
			throws RemoteException
	{
		super(port);
		this.localRestoreSession = localRestoreSession;
	}

	/**
	 * Exports on the given port with the supplied client and server socket factories; setPauser is
	 * not called here either.
	 */
	public RemoteRestoreSessionImpl(RestoreSession localRestoreSession, int port,
			RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
			throws RemoteException
	{
		super(port, csf, ssf);
		this.localRestoreSession = localRestoreSession;
	}

	@Override
	public void setDecryptKey(PrivateKey newDecryptKey)
	{
		localRestoreSession.setDecryptKey(newDecryptKey);
	}
	
	@Override
	public void loadInventory() throws IOException, AbortedException
	{
		localRestoreSession.loadInventory();
	}

	@Override
	public void abortInventoryLoad()
	{
		// Reached from a separate remote call while loadInventory may still be running in the
		// local session.
		localRestoreSession.abortInventoryLoad();
	}
	
	@Override
	public void setVersionTime(Date newVersionTime, int incrementalLevel) throws RemoteException
	{
		localRestoreSession.setVersionTime(newVersionTime, incrementalLevel);
	}

	@Override
	public RemoteRestoreFileDescriptor getRootForSource(BackupSrc source)
			throws IOException, RemoteException
	{
		RestoreFileDescriptor returnDescriptor = localRestoreSession.getRootForSource(source);
		// A missing root stays null on the wire instead of being wrapped.
		if (returnDescriptor == null)
			return null;
		return new RemoteRestoreFileDescriptorImpl(returnDescriptor);
	}

	public BackupSrc[] getSources() throws RemoteException, IOException
	{
		// The remote name getSources maps to listSources on the local session.
		return localRestoreSession.listSources();
	}

	@Override
	public VersionInfo[] listVersionsForSource(BackupSrc source,
			FilePath filePath) throws RemoteException, IOException
	{
		return localRestoreSession.listVersionsForSource(source, filePath);
	}

	@Override
	public void setTrashCanUser(User user) throws RemoteException
	{
		// The remote name setTrashCanUser maps to setTrashCanOwner on the local session.
		localRestoreSession.setTrashCanOwner(user);
	}

	@Override
	public BackupSrc getRestoreSource() throws RemoteException
	{
		return localRestoreSession.getRestoreSource();
	}

	public void setRestoreSource(BackupSrc source) throws RemoteException
	{
		localRestoreSession.setRestoreSource(source);
	}
}
