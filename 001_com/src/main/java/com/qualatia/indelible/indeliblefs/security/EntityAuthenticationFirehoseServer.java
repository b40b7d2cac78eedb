// Stand-in for the network file-system library's EntityAuthenticationFirehoseServer (served by no
// registry; kept in 001_com because it names the program's AddressFilter). Listens for security
// clients (EntityAuthenticationServerFirehoseClient) on TCP addresses and AF_UNIX socket files and
// lets the security server core answer each connection.
package com.qualatia.indelible.indeliblefs.security;

import com.qualatia.firehose.AddressFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class EntityAuthenticationFirehoseServer
{
	private final EntityAuthenticationServerCore core;
	private final ArrayList<InetSocketAddress> listenAddresses = new ArrayList<InetSocketAddress>();

	/**
	 * A TCP address with port 0 gets a free port; a left-over AF_UNIX socket file is replaced.
	 */
	public EntityAuthenticationFirehoseServer(EntityAuthenticationServerCore core, InetSocketAddress[] addresses) throws IOException
	{
		this.core = core;
		for (InetSocketAddress curAddress : addresses)
		{
			if (curAddress instanceof AFUNIXSocketAddress)
			{
				((AFUNIXSocketAddress)curAddress).getFile().delete();
				listen(AFUNIXServerSocket.bindOn((AFUNIXSocketAddress)curAddress), curAddress);
			}
			else
			{
				ServerSocket serverSocket = new ServerSocket();
				serverSocket.bind(curAddress);
				listen(serverSocket, new InetSocketAddress(serverSocket.getInetAddress(), serverSocket.getLocalPort()));
			}
		}
	}

	public synchronized InetSocketAddress[] getListenAddresses(AddressFilter filter)
	{
		ArrayList<InetSocketAddress> returnAddresses = new ArrayList<InetSocketAddress>();
		for (InetSocketAddress curAddress : listenAddresses)
			if (filter.add(curAddress))
				returnAddresses.add(curAddress);
		return returnAddresses.toArray(new InetSocketAddress[returnAddresses.size()]);
	}

	private synchronized void listen(final ServerSocket serverSocket, InetSocketAddress address)
	{
		listenAddresses.add(address);
		Thread acceptThread = new Thread(new Runnable()
		{
			public void run()
			{
				while (!serverSocket.isClosed())
				{
					try
					{
						final Socket socket = serverSocket.accept();
						Thread connectionThread = new Thread(new Runnable()
						{
							public void run()
							{
								core.handleConnection(socket);
							}
						}, "Entity authentication connection");
						connectionThread.setDaemon(true);
						connectionThread.start();
					}
					catch (IOException e)
					{
						Logger.getLogger(EntityAuthenticationFirehoseServer.class).error("Accept failed on " + serverSocket, e);
						return;
					}
				}
			}
		}, "Entity authentication server " + address);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}
}
