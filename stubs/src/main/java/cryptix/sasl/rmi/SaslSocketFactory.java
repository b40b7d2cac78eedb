// Stand-in for the RMI socket factories of the Cryptix SASL library (cryptix.sasl.rmi, served by no
// registry). Every RMI connection made through this factory is authenticated with CRAM-MD5 before RMI
// uses it: the client side takes its user name and password from the CallbackHandler class named by
// the system property cryptix.sasl.rmi.callback.handler; the server side checks them through
// cryptix.sasl.security.Sasl's server factory (by default the CRAM-MD5 password file). A connection
// that fails is closed and never reaches RMI.
package cryptix.sasl.rmi;

import cryptix.sasl.security.Sasl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.AuthenticationException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.log4j.Logger;

public class SaslSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String kCallbackHandlerProperty = "cryptix.sasl.rmi.callback.handler";
	static final String kMechanism = "CRAM-MD5";
	static final String kProtocol = "rmi";
	static final int kHandshakeTimeout = 30000;

	public Socket createSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket(host, port);
		try
		{
			socket.setSoTimeout(kHandshakeTimeout);
			authenticateClient(socket, host);
			socket.setSoTimeout(0);
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		return new ServerSocket(port)
		{
			@Override
			public Socket accept() throws IOException
			{
				while (true)
				{
					Socket socket = super.accept();
					try
					{
						socket.setSoTimeout(kHandshakeTimeout);
						authenticateServer(socket);
						socket.setSoTimeout(0);
						return socket;
					}
					catch (IOException e)
					{
						Logger.getLogger(SaslSocketFactory.class).warn("Refused RMI connection from " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
						socket.close();
					}
				}
			}
		};
	}

	static CallbackHandler getClientCallbackHandler() throws IOException
	{
		String handlerClassName = System.getProperty(kCallbackHandlerProperty);
		if (handlerClassName == null)
			throw new SaslException(kCallbackHandlerProperty + " is not set");
		try
		{
			return (CallbackHandler)Class.forName(handlerClassName).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new SaslException("Cannot create callback handler " + handlerClassName, e);
		}
	}

	static void authenticateClient(Socket socket, String host) throws IOException
	{
		SaslClient client = Sasl.getSaslClientFactory().createSaslClient(new String[]{kMechanism}, null, kProtocol, host, null, getClientCallbackHandler());
		if (client == null)
			throw new SaslException("No SASL client for " + kMechanism);
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			send(socket, kMechanism.getBytes("UTF-8"));
			byte[] response = client.evaluateChallenge(receive(in));
			send(socket, response);
			if (in.readByte() != 1)
				throw new AuthenticationException("CRAM-MD5 authentication refused by " + socket.getRemoteSocketAddress());
		}
		finally
		{
			client.dispose();
		}
	}

	static void authenticateServer(Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String mechanism = new String(receive(in), "UTF-8");
		SaslServer server = Sasl.getSaslServerFactory().createSaslServer(mechanism, kProtocol, socket.getLocalAddress().getHostAddress(), null, null);
		if (server == null)
			throw new SaslException("No SASL server for " + mechanism);
		try
		{
			send(socket, server.evaluateResponse(new byte[0]));
			boolean accepted;
			try
			{
				server.evaluateResponse(receive(in));
				accepted = server.isComplete();
			}
			catch (SaslException e)
			{
				accepted = false;
			}
			socket.getOutputStream().write(accepted ? 1 : 0);
			socket.getOutputStream().flush();
			if (!accepted)
				throw new AuthenticationException("CRAM-MD5 authentication failed");
		}
		finally
		{
			server.dispose();
		}
	}

	private static void send(Socket socket, byte[] data) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeInt(data.length);
		out.write(data);
		socket.getOutputStream().write(buffer.toByteArray());
		socket.getOutputStream().flush();
	}

	private static byte[] receive(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0 || length > 65536)
			throw new SaslException("Bad SASL message length " + length);
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}
}
