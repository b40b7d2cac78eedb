package com.qualatia.indelible.client;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base class of the program's RMI objects. Each one is exported when constructed, on an anonymous
 * port and with the socket factories set by setSocketFactories (the local socket factory of the
 * executor's registry, so that calls carry the caller's credentials); with none set the JDK's
 * default TCP factories are used. No _Stub classes exist for these objects, so the JDK hands out
 * dynamic proxy stubs and dispatches calls by method hash.
 */
public class IndelibleUnicastRemoteObject extends UnicastRemoteObject
{
	private static final long serialVersionUID = 4471186046318816291L;
	private static RMIClientSocketFactory clientSocketFactory;
	private static RMIServerSocketFactory serverSocketFactory;

	public static synchronized void setSocketFactories(RMIClientSocketFactory inClientSocketFactory, RMIServerSocketFactory inServerSocketFactory)
	{
		clientSocketFactory = inClientSocketFactory;
		serverSocketFactory = inServerSocketFactory;
	}

	private static synchronized RMIClientSocketFactory getClientSocketFactory()
	{
		return clientSocketFactory;
	}

	private static synchronized RMIServerSocketFactory getServerSocketFactory()
	{
		return serverSocketFactory;
	}

	protected IndelibleUnicastRemoteObject() throws RemoteException
	{
		super(0, getClientSocketFactory(), getServerSocketFactory());
	}
}
