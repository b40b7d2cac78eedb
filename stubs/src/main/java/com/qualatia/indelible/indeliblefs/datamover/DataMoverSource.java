// Stand-in for the network file-system library's DataMoverSource (served by no registry): the
// process-wide data mover that offers data to other processes. Files are registered under a handle;
// a DataMoverReceiver connects to one of the listen addresses (TCP, or the AF_UNIX socket file),
// sends the handle and reads the length (-1 for an unknown handle) and then the bytes.
package com.qualatia.indelible.indeliblefs.datamover;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class DataMoverSource
{
	private static DataMoverSource source;

	private final HashMap<Long, File> registered = new HashMap<Long, File>();
	private final List<InetSocketAddress> listenAddresses = new ArrayList<InetSocketAddress>();
	private long nextHandle = 1;

	/**
	 * Starts the source on every address in listenAddresses and on localSocketAddress (an AF_UNIX
	 * socket file, replaced if left over; null for none). The ID factory is not needed here.
	 */
	public static synchronized void init(Object oidFactory, InetSocketAddress[] listenAddresses, AFUNIXSocketAddress localSocketAddress) throws IOException
	{
		if (source != null)
			throw new IllegalStateException("DataMoverSource already initialized");
		DataMoverSource newSource = new DataMoverSource();
		for (InetSocketAddress curAddress : listenAddresses)
		{
			ServerSocket serverSocket = new ServerSocket();
			serverSocket.bind(curAddress);
			newSource.listen(serverSocket, new InetSocketAddress(serverSocket.getInetAddress(), serverSocket.getLocalPort()));
		}
		if (localSocketAddress != null)
		{
			File socketFile = localSocketAddress.getFile();
			socketFile.delete();
			newSource.listen(AFUNIXServerSocket.bindOn(localSocketAddress), localSocketAddress);
		}
		source = newSource;
	}

	public static synchronized DataMoverSource getDataMoverSource()
	{
		return source;
	}

	public synchronized InetSocketAddress[] getListenAddresses()
	{
		return listenAddresses.toArray(new InetSocketAddress[listenAddresses.size()]);
	}

	/**
	 * Offers a file's contents; returns the handle a receiver asks for.
	 */
	public synchronized long register(File dataFile)
	{
		long handle = nextHandle++;
		registered.put(handle, dataFile);
		return handle;
	}

	public synchronized void unregister(long handle)
	{
		registered.remove(handle);
	}

	private synchronized File getRegistered(long handle)
	{
		return registered.get(handle);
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
						Thread serveThread = new Thread(new Runnable()
						{
							public void run()
							{
								serve(socket);
							}
						}, "DataMoverSource connection");
						serveThread.setDaemon(true);
						serveThread.start();
					}
					catch (IOException e)
					{
						Logger.getLogger(DataMoverSource.class).error("Data mover accept failed", e);
						return;
					}
				}
			}
		}, "DataMoverSource " + address);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void serve(Socket socket)
	{
		try (Socket closeSocket = socket)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			File dataFile = getRegistered(in.readLong());
			if (dataFile == null || !dataFile.isFile())
			{
				out.writeLong(-1);
			}
			else
			{
				out.writeLong(dataFile.length());
				try (InputStream dataIn = new FileInputStream(dataFile))
				{
					dataIn.transferTo(out);
				}
			}
			out.flush();
		}
		catch (IOException e)
		{
			Logger.getLogger(DataMoverSource.class).error("Data mover transfer failed", e);
		}
	}
}
