// Replacement for the remote network file-system server and the cloud service, which can't be had
// (no registry serves them). It lists and creates volumes kept in a local folder and listens on
// 127.0.0.1 only. Start:
//   java -cp <run class path> com.qualatia.indelible.indeliblefs.server.LocalVolumeServer <folder> [port]
// (port defaults to 9580; IndelibleFSClient finds it through com.qualatia.indelible.service.host/port).
// Protocol, one UTF-8 request line per connection, fields split by tabs:
//   INFO                 -> OK 1, "<server ID>\t<security server ID>"
//   LIST\t<kind>         -> OK n, n lines "<volume ID>\t<name>"
//   CREATE\t<kind>\t<name> -> OK 1, "<volume ID>\t<name>"
// or "ERR <reason>" ("ERR DENIED ..." when the volume may not be made). Kinds: fs, cloud. IDs are
// written as the program's object IDs ("tt-<generator>-<number>", type 10 entity, 11 volume).
package com.qualatia.indelible.indeliblefs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LocalVolumeServer implements Runnable
{
	public static final int kDefaultPort = 9580;
	static final byte kEntityIDType = 0x10;
	static final byte kVolumeIDType = 0x11;
	static final String kStateFileName = "server.properties";
	static final String kVolumeFileName = "volume.properties";

	private final File folder;
	private final ServerSocket serverSocket;
	private final Properties state = new Properties();

	public LocalVolumeServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Could not create " + folder);
		File stateFile = new File(folder, kStateFileName);
		if (stateFile.exists())
		{
			try (InputStream in = new FileInputStream(stateFile))
			{
				state.load(in);
			}
		}
		else
		{
			byte[] generator = new byte[16];
			new SecureRandom().nextBytes(generator);
			StringBuilder generatorHex = new StringBuilder();
			for (byte curByte : generator)
				generatorHex.append(String.format("%02x", curByte));
			state.setProperty("generator", generatorHex.toString());
			state.setProperty("lastObjectNum", "0");
			state.setProperty("serverID", newID(kEntityIDType));
			state.setProperty("securityServerID", newID(kEntityIDType));
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: LocalVolumeServer <folder> [port]");
			System.exit(1);
		}
		LocalVolumeServer server = new LocalVolumeServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : kDefaultPort);
		System.out.println("Serving volumes in " + args[0] + " on 127.0.0.1:" + server.getPort());
		server.run();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				socket.setSoTimeout(30000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				String request = in.readLine();
				List<String> reply;
				try
				{
					reply = handle(request == null ? new String[0] : request.split("\t", -1));
					out.write("OK " + reply.size() + "\n");
					for (String curLine : reply)
						out.write(curLine + "\n");
				}
				catch (IOException e)
				{
					out.write("ERR " + e.getMessage().replace('\n', ' ') + "\n");
				}
				out.flush();
			}
			catch (IOException e)
			{
				if (!serverSocket.isClosed())
					Logger.getLogger(LocalVolumeServer.class).error("Request failed", e);
			}
		}
	}

	synchronized List<String> handle(String[] request) throws IOException
	{
		List<String> reply = new ArrayList<String>();
		if (request.length == 1 && request[0].equals("INFO"))
		{
			reply.add(state.getProperty("serverID") + "\t" + state.getProperty("securityServerID"));
		}
		else if (request.length == 2 && request[0].equals("LIST"))
		{
			File[] volumeDirs = getKindDir(request[1]).listFiles();
			if (volumeDirs != null)
			{
				Arrays.sort(volumeDirs);
				for (File curDir : volumeDirs)
				{
					File volumeFile = new File(curDir, kVolumeFileName);
					if (volumeFile.isFile())
					{
						Properties volume = new Properties();
						try (InputStream volumeIn = new FileInputStream(volumeFile))
						{
							volume.load(volumeIn);
						}
						reply.add(curDir.getName() + "\t" + volume.getProperty("name"));
					}
				}
			}
		}
		else if (request.length == 3 && request[0].equals("CREATE"))
		{
			String name = request[2].trim();
			if (name.length() == 0)
				throw new IOException("DENIED empty volume name");
			File kindDir = getKindDir(request[1]);
			String volumeID = newID(kVolumeIDType);
			File volumeDir = new File(kindDir, volumeID);
			if (!volumeDir.mkdirs())
				throw new IOException("DENIED cannot create " + volumeDir);
			Properties volume = new Properties();
			volume.setProperty("name", name);
			volume.setProperty("created", Long.toString(System.currentTimeMillis()));
			try (OutputStream volumeOut = new FileOutputStream(new File(volumeDir, kVolumeFileName)))
			{
				volume.store(volumeOut, null);
			}
			reply.add(volumeID + "\t" + name);
		}
		else
			throw new IOException("Bad request");
		return reply;
	}

	private File getKindDir(String kind) throws IOException
	{
		if (!kind.equals("fs") && !kind.equals("cloud"))
			throw new IOException("Unknown volume kind " + kind);
		return new File(folder, kind);
	}

	/**
	 * A new ID in the program's object ID string form; the state is saved before the ID is used.
	 */
	private String newID(byte type) throws IOException
	{
		long objectNum = Long.parseLong(state.getProperty("lastObjectNum")) + 1;
		state.setProperty("lastObjectNum", Long.toString(objectNum));
		try (OutputStream out = new FileOutputStream(new File(folder, kStateFileName)))
		{
			state.store(out, "LocalVolumeServer state");
		}
		return String.format("%02x-%s-%016x", type, state.getProperty("generator"), objectNum);
	}
}
