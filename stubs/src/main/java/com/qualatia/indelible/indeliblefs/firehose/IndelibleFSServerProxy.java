// Part of the stand-in for the network file-system library's client (served by no registry): one
// network file-system server, here the replacement volume server (server.LocalVolumeServer), spoken
// to in its line protocol. IDs come back in their string form (ObjectIDFactory.reconstituteFromString
// turns them into IDs). Volume kinds: kFSVolumes (server volumes) and kCloudVolumes (cloud volumes).
package com.qualatia.indelible.indeliblefs.firehose;

import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IndelibleFSServerProxy
{
	public static final String kFSVolumes = "fs";
	public static final String kCloudVolumes = "cloud";

	private final InetSocketAddress serverAddress;
	private String serverID;
	private String securityServerID;

	public IndelibleFSServerProxy(InetSocketAddress serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public InetSocketAddress getServerAddress()
	{
		return serverAddress;
	}

	public synchronized String getServerID() throws IOException
	{
		if (serverID == null)
			readInfo();
		return serverID;
	}

	public synchronized String getSecurityServerID() throws IOException
	{
		if (securityServerID == null)
			readInfo();
		return securityServerID;
	}

	private void readInfo() throws IOException
	{
		String[] info = request("INFO").get(0).split("\t");
		serverID = info[0];
		securityServerID = info[1];
	}

	/**
	 * Each entry is {volume ID, volume name}.
	 */
	public String[][] listVolumes(String kind) throws IOException
	{
		List<String> lines = request("LIST\t" + kind);
		String[][] volumes = new String[lines.size()][];
		for (int volumeNum = 0; volumeNum < volumes.length; volumeNum++)
			volumes[volumeNum] = lines.get(volumeNum).split("\t", 2);
		return volumes;
	}

	/**
	 * Returns {volume ID, volume name} of the new volume.
	 */
	public String[] createVolume(String kind, String volumeName) throws IOException, PermissionDeniedException
	{
		try
		{
			return request("CREATE\t" + kind + "\t" + volumeName).get(0).split("\t", 2);
		}
		catch (IOException e)
		{
			if (e.getMessage() != null && e.getMessage().startsWith("DENIED"))
				throw new PermissionDeniedException(e.getMessage());
			throw e;
		}
	}

	/**
	 * Sends one request line; the reply is "OK <count>" and that many lines, or "ERR <reason>".
	 */
	private List<String> request(String requestLine) throws IOException
	{
		if (requestLine.indexOf('\n') >= 0 || requestLine.indexOf('\r') >= 0)
			throw new IOException("Line breaks are not allowed in requests");
		try (Socket socket = new Socket())
		{
			socket.connect(serverAddress, 10000);
			socket.setSoTimeout(30000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(requestLine + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String status = in.readLine();
			if (status == null || !status.startsWith("OK "))
				throw new IOException(status == null ? "No reply from " + serverAddress : status.substring(Math.min(4, status.length())));
			int count = Integer.parseInt(status.substring(3));
			List<String> lines = new ArrayList<String>();
			for (int lineNum = 0; lineNum < count; lineNum++)
				lines.add(in.readLine());
			return lines;
		}
	}
}
