// Stand-in for the network file-system library's DataMoverReceiver (served by no registry; kept in
// 001_com because it names the program's EntityID and ObjectIDFactory). The process-wide receiving end
// of the data mover: it has its own entity ID and fetches registered data from a DataMoverSource.
package com.qualatia.indelible.indeliblefs.datamover;

import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.ObjectIDFactory;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class DataMoverReceiver
{
	private static DataMoverReceiver receiver;
	private final EntityID entityID;

	private DataMoverReceiver(EntityID entityID)
	{
		this.entityID = entityID;
	}

	public static synchronized void init(ObjectIDFactory oidFactory)
	{
		if (receiver == null)
			receiver = new DataMoverReceiver((EntityID)oidFactory.getNewOID(EntityID.kTypeCode));
	}

	public static synchronized DataMoverReceiver getDataMoverReceiver()
	{
		if (receiver == null)
			throw new IllegalStateException("DataMoverReceiver not initialized");
		return receiver;
	}

	public EntityID getEntityID()
	{
		return entityID;
	}

	/**
	 * Opens the data registered under handle at the source listening on sourceAddress (AF_UNIX or
	 * TCP). The stream ends after the data's length; an unknown handle gives IOException.
	 */
	public InputStream openData(SocketAddress sourceAddress, long handle) throws IOException
	{
		final Socket socket = sourceAddress instanceof AFUNIXSocketAddress ? AFUNIXSocket.newInstance() : new Socket();
		socket.connect(sourceAddress, 30000);
		try
		{
			socket.getOutputStream().write(java.nio.ByteBuffer.allocate(8).putLong(handle).array());
			socket.getOutputStream().flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (in.readLong() < 0)
				throw new IOException("No data for handle " + handle + " at " + sourceAddress);
			return new FilterInputStream(in)
			{
				@Override
				public void close() throws IOException
				{
					socket.close();
				}
			};
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}
}
