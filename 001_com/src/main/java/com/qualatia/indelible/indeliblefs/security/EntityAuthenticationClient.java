// Stand-in for the network file-system library's EntityAuthenticationClient (served by no registry;
// kept in 001_com because it names the program's EntityID, ObjectIDFactory and ClientFile). The
// process-wide client identity: a key and self-signed certificate in the entity's keystore (see
// EntityIdentity in stubs), the security servers it trusts, and the tickets they gave it.
package com.qualatia.indelible.indeliblefs.security;

import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.ClientFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EntityAuthenticationClient
{
	/** When "Y", a missing keystore is created and an unknown security server is trusted on first use. */
	public static final String kAutoInitPropertyName = "com.qualatia.entityauthenticationclient.autoinit";

	private static EntityAuthenticationClient client;
	private static boolean searchForServers;

	private final File keyStoreFile;
	private final KeyStore keyStore;
	private final EntityIdentity identity;
	private final EntityID entityID;
	private final Properties properties;
	private final HashMap<String, EntityAuthentication> authentications = new HashMap<String, EntityAuthentication>();
	private EntityID serverIdentity;

	private EntityAuthenticationClient(File keyStoreFile, Properties properties) throws IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		this.keyStoreFile = keyStoreFile;
		this.properties = properties;
		keyStore = EntityIdentity.loadKeyStore(keyStoreFile);
		identity = EntityIdentity.fromKeyStore(keyStore);
		entityID = (EntityID)ObjectIDFactory.reconstituteFromString(EntityIdentity.getEntityName(identity.getCertificate()));
	}

	/**
	 * Creates the keystore of entity entityID, trusting trustedServerCertificate (null for none).
	 */
	public static void initIdentity(ClientFile keyStoreFile, EntityID entityID, X509Certificate trustedServerCertificate)
			throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException
	{
		KeyStore keyStore = EntityIdentity.newKeyStore();
		EntityIdentity.create(entityID.toString()).storeIn(keyStore);
		if (trustedServerCertificate != null)
			EntityIdentity.trust(keyStore, trustedServerCertificate);
		EntityIdentity.saveKeyStore(keyStore, keyStoreFile);
	}

	/**
	 * Loads this process's identity from keyStoreFile. A missing keystore is created with a new
	 * entity ID when kAutoInitPropertyName is "Y"; otherwise IllegalStateException.
	 */
	public static synchronized void initializeEntityAuthenticationClient(ClientFile keyStoreFile, ObjectIDFactory oidFactory, Properties properties)
			throws IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException
	{
		if (!keyStoreFile.exists())
		{
			if (!properties.getProperty(kAutoInitPropertyName, "N").equals("Y"))
				throw new IllegalStateException("No security keystore " + keyStoreFile);
			initIdentity(keyStoreFile, (EntityID)oidFactory.getNewOID(EntityID.kTypeCode), null);
		}
		client = new EntityAuthenticationClient(keyStoreFile, properties);
	}

	public static synchronized boolean wasInitialized()
	{
		return client != null;
	}

	public static synchronized EntityAuthenticationClient getEntityAuthenticationClient()
	{
		if (client == null)
			throw new IllegalStateException("EntityAuthenticationClient not initialized");
		return client;
	}

	/**
	 * There is no network search here: the replacement servers are found through the settings that
	 * IndelibleFSClient reads. Security servers are reached by connectToServer.
	 */
	public static synchronized void startSearchForServers()
	{
		if (!searchForServers)
			Logger.getLogger(EntityAuthenticationClient.class).info("Security servers come from the configured service host; no network search");
		searchForServers = true;
	}

	/**
	 * Connects to the security server listening at serverAddress and authenticates this entity to
	 * it. The server must be trusted, or trusted on first use when auto-init is on.
	 */
	public static EntityAuthenticationServer connectToServer(InetSocketAddress serverAddress)
			throws IOException, AuthenticationFailureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException, NoSuchProviderException, KeyStoreException
	{
		EntityAuthenticationServerFirehoseClient server = new EntityAuthenticationServerFirehoseClient(serverAddress);
		getEntityAuthenticationClient().authenticateTo(server);
		return server;
	}

	private synchronized void authenticateTo(EntityAuthenticationServer server)
			throws IOException, AuthenticationFailureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException, NoSuchProviderException, KeyStoreException
	{
		X509Certificate serverCertificate = server.getServerCertificate();
		serverCertificate.verify(serverCertificate.getPublicKey());
		if (!EntityIdentity.isTrusted(keyStore, serverCertificate))
		{
			if (!properties.getProperty(kAutoInitPropertyName, "N").equals("Y"))
				throw new AuthenticationFailureException("Security server " + server.getEntityID() + " is not trusted");
			EntityIdentity.trust(keyStore, serverCertificate);
			EntityIdentity.saveKeyStore(keyStore, keyStoreFile);
		}
		EntityAuthentication authentication = server.authenticate(entityID, identity.getCertificate(), identity.getKey());
		authentications.put(server.getEntityID().toString(), authentication);
		serverIdentity = (EntityID)server.getEntityID();
	}

	/**
	 * Trusts the local security server and authenticates to it.
	 */
	public void trustServer(EntityAuthenticationServerCore localServer)
			throws IOException, AuthenticationFailureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException, NoSuchProviderException, KeyStoreException
	{
		synchronized (this)
		{
			if (!EntityIdentity.isTrusted(keyStore, localServer.getServerCertificate()))
			{
				EntityIdentity.trust(keyStore, localServer.getServerCertificate());
				EntityIdentity.saveKeyStore(keyStore, keyStoreFile);
			}
		}
		authenticateTo(localServer);
	}

	/**
	 * The ticket from the security server serverID; IllegalStateException if not authenticated to it.
	 */
	public synchronized EntityAuthentication getAuthenticationForServer(Serializable serverID)
	{
		EntityAuthentication authentication = authentications.get(serverID.toString());
		if (authentication == null)
			throw new IllegalStateException("Not authenticated to security server " + serverID);
		return authentication;
	}

	/**
	 * The ID of the security server this entity last authenticated to.
	 */
	public synchronized EntityID getServerIdentity()
	{
		return serverIdentity;
	}

	public EntityID getEntityID()
	{
		return entityID;
	}
}
