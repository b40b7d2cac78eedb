package com.qualatia.indelible.indeliblefs.server;

import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSServerProxy;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class LocalVolumeServerTest
{
	/**
	 * A volume created on the replacement server is listed afterwards, with IDs the program can read.
	 */
	@Test
	public void createdVolumeIsListed() throws Exception
	{
		File folder = Files.createTempDirectory("volumes").toFile();
		LocalVolumeServer server = new LocalVolumeServer(folder, 0);
		new Thread(server).start();
		try
		{
			Properties properties = new Properties();
			properties.setProperty(IndelibleFSClient.kServicePortPropertyName, Integer.toString(server.getPort()));
			IndelibleFSClient.start(null, properties);
			IndelibleFSServerProxy[] servers = IndelibleFSClient.getServers();
			Assert.assertEquals(1, servers.length);
			Assert.assertTrue(ObjectIDFactory.reconstituteFromString(servers[0].getServerID()) instanceof EntityID);

			String[] created = servers[0].createVolume(IndelibleFSServerProxy.kFSVolumes, "Backups");
			Assert.assertTrue(ObjectIDFactory.reconstituteFromString(created[0]) instanceof IndelibleFSObjectID);
			String[][] listed = servers[0].listVolumes(IndelibleFSServerProxy.kFSVolumes);
			Assert.assertEquals(1, listed.length);
			Assert.assertArrayEquals(new String[]{created[0], "Backups"}, listed[0]);
			Assert.assertEquals(0, servers[0].listVolumes(IndelibleFSServerProxy.kCloudVolumes).length);
		}
		finally
		{
			server.close();
		}
	}
}
