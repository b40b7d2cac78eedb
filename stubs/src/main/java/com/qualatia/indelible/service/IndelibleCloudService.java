// Stand-in for the cloud backup service client (served by no registry). The real service can't be
// had; its volumes are the cloud volumes of the replacement volume server
// (indeliblefs.server.LocalVolumeServer), found through the same settings as IndelibleFSClient.
package com.qualatia.indelible.service;

import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSServerProxy;

import java.io.IOException;

public class IndelibleCloudService
{
	private static boolean started;

	/**
	 * IndelibleFSClient must have been started.
	 */
	public static synchronized void initService()
	{
		if (!IndelibleFSClient.isStarted())
			throw new IllegalStateException("IndelibleFSClient not started");
		started = true;
	}

	/**
	 * The service's server, or null when it is not started or does not answer.
	 */
	public static IndelibleFSServerProxy getServiceServer()
	{
		synchronized (IndelibleCloudService.class)
		{
			if (!started)
				return null;
		}
		IndelibleFSServerProxy[] servers = IndelibleFSClient.getServers();
		return servers.length > 0 ? servers[0] : null;
	}

	public static boolean isAvailable()
	{
		return getServiceServer() != null;
	}

	/**
	 * Each entry is {volume ID, volume name}.
	 */
	public static String[][] getVolumes() throws IOException
	{
		return getAvailableServer().listVolumes(IndelibleFSServerProxy.kCloudVolumes);
	}

	public static String[] createVolume(String volumeName) throws IOException, PermissionDeniedException
	{
		return getAvailableServer().createVolume(IndelibleFSServerProxy.kCloudVolumes, volumeName);
	}

	private static IndelibleFSServerProxy getAvailableServer() throws IOException
	{
		IndelibleFSServerProxy server = getServiceServer();
		if (server == null)
			throw new IOException("Cloud service not available");
		return server;
	}
}
