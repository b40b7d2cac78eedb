/*
 * Creates RMI client sockets that connect through Unix-domain socket files instead of TCP, mapping
 * each RMI port number to a file path under a socket directory. createSocket builds the address
 * with getFile, then either connects directly or, when a connect-as user is set, has the MVC
 * factory's security manager open the socket as that user through a fresh control socket address.
 * The connect-as user is static, so the constructor and setConnectAsUser change it for every
 * instance.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.indelible3ui.MVCFactory;
import com.qualatia.util.User;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import java.rmi.server.RMIClientSocketFactory;

public class AFUNIXClientSocketAsUserFactory implements RMIClientSocketFactory,
Serializable 
{
private static final long serialVersionUID = 8878239582007618053L;
	private int registryPort;
	private File socketDir;
	private String socketPrefix;
	private String socketSuffix;
	
	private static User connectAsUser;
	
	public AFUNIXClientSocketAsUserFactory(int registryPort, File socketDir, String socketPrefix, String socketSuffix, User connectAsUser) 
	{
		this.registryPort = registryPort;
		this.socketDir = socketDir;
		this.socketPrefix = socketPrefix==null ? "" : socketPrefix;
		this.socketSuffix = socketSuffix==null ? ".rmi" : socketSuffix;
		AFUNIXClientSocketAsUserFactory.connectAsUser = connectAsUser;
	}

	protected AFUNIXSocketAddress getControlSocketAddr() throws IOException
	{
		// createTempFile yields a unique path, and deleting the file keeps only the name, so the
		// address points at a path where nothing exists yet.
		File controlSocketFile = File.createTempFile("ros", ".sock");
		controlSocketFile.delete();
		AFUNIXSocketAddress controlSocketAddr = new AFUNIXSocketAddress(controlSocketFile);
		return controlSocketAddr;
	}
	@Override
	public synchronized AFUNIXSocket createSocket(String host, int port)
			throws IOException 
	{
		// The host argument is ignored; only the port chooses the socket file.
		AFUNIXSocketAddress addr = new AFUNIXSocketAddress(getFile(port), port);
		AFUNIXSocket returnSocket;
		if (connectAsUser != null)
			returnSocket = MVCFactory.getMVCFactory().getSecurityManager().openSocketAsUser(getControlSocketAddr(), addr, connectAsUser)	;
		else
			returnSocket = AFUNIXSocket.connectTo(addr);
		return returnSocket;
	}
	
	
	
	
	public synchronized void setConnectAsUser(User connectAsUser)
	{
		AFUNIXClientSocketAsUserFactory.connectAsUser = connectAsUser;
	}
	/**
	 * Returns the file to use for the given port.
	 *
	 * @param port Port.
	 * @return The file.
	 */
	private File getFile(int port) {
		// Integer.MAX_VALUE means socketDir itself is the socket file; otherwise, with prefix ""
		// and the default suffix ".rmi", port 1099 maps to socketDir/1099.rmi.
		if (registryPort == Integer.MAX_VALUE)
			return socketDir;
		else
			return new File(socketDir, socketPrefix + port + socketSuffix);
	}


}
