// Stand-in for the network file-system library's IndelibleFSClient (served by no registry). The real
// servers can't be had; this client finds the replacement volume server (server.LocalVolumeServer)
// at the address the settings give: com.qualatia.indelible.service.host (default 127.0.0.1) and
// com.qualatia.indelible.service.port (default 9580), read from the given properties, else from the
// system properties.
package com.qualatia.indelible.indeliblefs.firehose;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

public class IndelibleFSClient
{
	public static final String kServiceHostPropertyName = "com.qualatia.indelible.service.host";
	public static final String kServicePortPropertyName = "com.qualatia.indelible.service.port";
	public static final int kDefaultServicePort = 9580;

	private static IndelibleFSServerProxy server;

	/**
	 * serverAddress, when not null, overrides the settings.
	 */
	public static synchronized void start(InetSocketAddress serverAddress, Properties properties)
	{
		if (serverAddress == null)
			serverAddress = getServiceAddress(properties);
		server = new IndelibleFSServerProxy(serverAddress);
	}

	public static InetSocketAddress getServiceAddress(Properties properties)
	{
		String host = properties.getProperty(kServiceHostPropertyName, System.getProperty(kServiceHostPropertyName, "127.0.0.1"));
		String port = properties.getProperty(kServicePortPropertyName, System.getProperty(kServicePortPropertyName, Integer.toString(kDefaultServicePort)));
		return new InetSocketAddress(host, Integer.parseInt(port));
	}

	public static synchronized boolean isStarted()
	{
		return server != null;
	}

	/**
	 * The servers that answer now: none before start or when the configured server is down.
	 */
	public static IndelibleFSServerProxy[] getServers()
	{
		IndelibleFSServerProxy checkServer;
		synchronized (IndelibleFSClient.class)
		{
			checkServer = server;
		}
		if (checkServer == null)
			return new IndelibleFSServerProxy[0];
		try
		{
			checkServer.getServerID();
			return new IndelibleFSServerProxy[]{checkServer};
		}
		catch (IOException e)
		{
			return new IndelibleFSServerProxy[0];
		}
	}
}
