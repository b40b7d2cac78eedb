/*
 * Builds HttpsURLConnections that use a wrapping socket factory. Every socket the default SSL
 * factory creates goes through restrict, which drops each enabled cipher suite whose name contains
 * an excluded pattern before the socket is returned. The factory's reported default and supported
 * suite lists are filtered the same way, so callers see only suites the sockets could still offer.
 */
package com.qualatia.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens HTTPS connections whose sockets have the finite-field Diffie-Hellman ("_DHE_") cipher
 * suites removed from the enabled list; some servers offer them with parameters clients refuse.
 */
public class SSLExcludeCipherConnectionHelper
{
	private static final String [] kExcludePatterns = {"_DHE_"};

	/**
	 * One factory, built in the constructor and shared by every connection this helper creates.
	 */
	private final SSLSocketFactory socketFactory;

	public SSLExcludeCipherConnectionHelper()
	{
		socketFactory = new ExcludeCipherSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault(), kExcludePatterns);
	}

	public HttpsURLConnection createHTTPSConnection(URL url) throws IOException
	{
		// Other schemes are rejected up front, because for an http URL the cast to
		// HttpsURLConnection below would fail.
		if (!"https".equals(url.getProtocol()))
			throw new IOException("Not an https URL: " + url);
		HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
		connection.setSSLSocketFactory(socketFactory);
		return connection;
	}

	private static class ExcludeCipherSocketFactory extends SSLSocketFactory
	{
		private final SSLSocketFactory base;
		private final String [] excludePatterns;

		ExcludeCipherSocketFactory(SSLSocketFactory base, String [] excludePatterns)
		{
			this.base = base;
			this.excludePatterns = excludePatterns;
		}

		/**
		 * Suites keep their original order, and a suite is dropped if it contains any pattern.
		 * With {"_DHE_"}, TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 is removed, while
		 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 stays because "_ECDHE_" does not contain "_DHE_".
		 */
		private String [] filter(String [] suites)
		{
			ArrayList<String> kept = new ArrayList<String>();
			for (String curSuite : suites)
			{
				boolean excluded = false;
				for (String curPattern : excludePatterns)
					if (curSuite.contains(curPattern))
						excluded = true;
				if (!excluded)
					kept.add(curSuite);
			}
			return kept.toArray(new String[kept.size()]);
		}

		private Socket restrict(Socket socket)
		{
			// The base factory's sockets are cast to SSLSocket. The new list is narrowed from the
			// suites the base socket already enabled, not from its supported list.
			SSLSocket sslSocket = (SSLSocket)socket;
			sslSocket.setEnabledCipherSuites(filter(sslSocket.getEnabledCipherSuites()));
			return sslSocket;
		}

		@Override
		public String [] getDefaultCipherSuites()
		{
			return filter(base.getDefaultCipherSuites());
		}

		@Override
		public String [] getSupportedCipherSuites()
		{
			return filter(base.getSupportedCipherSuites());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			return restrict(base.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return restrict(base.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			return restrict(base.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return restrict(base.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return restrict(base.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return restrict(base.createSocket(address, port, localAddress, localPort));
		}
	}
}
