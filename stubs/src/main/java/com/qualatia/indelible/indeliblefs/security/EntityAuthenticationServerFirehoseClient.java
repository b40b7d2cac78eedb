// Stand-in for the network file-system library's EntityAuthenticationServerFirehoseClient (served by
// no registry): reaches a security server's listener (EntityAuthenticationFirehoseServer) over TCP or
// an AF_UNIX socket and runs its challenge (see EntityAuthenticationServerCore.handleConnection).
package com.qualatia.indelible.indeliblefs.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class EntityAuthenticationServerFirehoseClient implements EntityAuthenticationServer
{
	private final SocketAddress serverAddress;
	private Serializable serverID;
	private X509Certificate serverCertificate;

	public EntityAuthenticationServerFirehoseClient(SocketAddress serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public synchronized Serializable getEntityID() throws IOException
	{
		if (serverID == null)
			exchange(null, null, null);
		return serverID;
	}

	public synchronized X509Certificate getServerCertificate() throws IOException
	{
		if (serverCertificate == null)
			exchange(null, null, null);
		return serverCertificate;
	}

	public synchronized EntityAuthentication authenticate(Serializable entityID, X509Certificate entityCertificate, PrivateKey entityKey)
			throws IOException, AuthenticationFailureException
	{
		Object reply = exchange(entityID, entityCertificate, entityKey);
		if (!(reply instanceof EntityAuthentication))
			throw new AuthenticationFailureException("Security server " + serverID + " refused: " + reply);
		EntityAuthentication authentication = (EntityAuthentication)reply;
		if (!authentication.verify(serverCertificate) || !serverID.toString().equals(authentication.getServerID().toString()))
			throw new AuthenticationFailureException("Security server " + serverID + " sent a ticket it did not sign");
		return authentication;
	}

	/**
	 * Reads the server's greeting; with no entity, only learns the server's ID and certificate.
	 * The certificate must not change between connections.
	 */
	private Object exchange(Serializable entityID, X509Certificate entityCertificate, PrivateKey entityKey) throws IOException
	{
		try (Socket socket = EntityIdentity.connect(serverAddress))
		{
			socket.setSoTimeout(60000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = EntityIdentity.openObjectInput(socket.getInputStream());
			Serializable readID = (Serializable)in.readObject();
			X509Certificate readCertificate = (X509Certificate)in.readObject();
			byte[] nonce = (byte[])in.readObject();
			if (serverCertificate != null && !serverCertificate.equals(readCertificate))
				throw new IOException("Security server at " + serverAddress + " changed its certificate");
			serverID = readID;
			serverCertificate = readCertificate;
			out.writeObject(entityID);
			if (entityID != null)
			{
				out.writeObject(entityCertificate);
				out.writeObject(EntityAuthenticationServerCore.sign(nonce, entityKey));
			}
			out.flush();
			return entityID != null ? in.readObject() : null;
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("Bad reply from security server at " + serverAddress, e);
		}
	}
}
