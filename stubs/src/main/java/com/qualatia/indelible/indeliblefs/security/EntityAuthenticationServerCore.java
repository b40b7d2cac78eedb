// Stand-in for the network file-system library's EntityAuthenticationServerCore (served by no
// registry): the daemon's security server. Its identity and the certificates of the entities it has
// met live in a keystore in its root directory; an entity's first certificate is kept, and a later
// one for the same entity ID is refused. Tickets it signs are valid for a day.
package com.qualatia.indelible.indeliblefs.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class EntityAuthenticationServerCore implements EntityAuthenticationServer
{
	public static final String kKeyStoreFileName = "securityServer.keystore";
	public static final String kEntityIDFileName = "securityServer.id";
	public static final String kEntityAliasPrefix = "entity:";
	public static final long kAuthenticationLifetime = 24L * 3600 * 1000;

	private final File keyStoreFile;
	private final KeyStore keyStore;
	private final EntityIdentity identity;
	private final Serializable entityID;
	private final SecureRandom random = new SecureRandom();

	public EntityAuthenticationServerCore(File rootDir) throws IOException, GeneralSecurityException
	{
		keyStoreFile = new File(rootDir, kKeyStoreFileName);
		File idFile = new File(rootDir, kEntityIDFileName);
		if (!keyStoreFile.exists() || !idFile.exists())
			throw new IOException("Security server in " + rootDir + " was never initialized");
		keyStore = EntityIdentity.loadKeyStore(keyStoreFile);
		identity = EntityIdentity.fromKeyStore(keyStore);
		try (ObjectInputStream in = EntityIdentity.openObjectInput(new FileInputStream(idFile)))
		{
			entityID = (Serializable)in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException("Bad security server ID in " + idFile, e);
		}
	}

	/**
	 * Creates a security server's root directory, identity and keystore for serverID.
	 */
	public static void initRootSecurity(File rootDir, Serializable serverID) throws IOException, GeneralSecurityException
	{
		if (!rootDir.isDirectory() && !rootDir.mkdirs())
			throw new IOException("Could not create " + rootDir);
		rootDir.setReadable(false, false);
		rootDir.setReadable(true, true);
		rootDir.setExecutable(false, false);
		rootDir.setExecutable(true, true);
		KeyStore keyStore = EntityIdentity.newKeyStore();
		EntityIdentity.create(serverID.toString()).storeIn(keyStore);
		EntityIdentity.saveKeyStore(keyStore, new File(rootDir, kKeyStoreFileName));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(rootDir, kEntityIDFileName))))
		{
			out.writeObject(serverID);
		}
	}

	public Serializable getEntityID()
	{
		return entityID;
	}

	public X509Certificate getServerCertificate()
	{
		return identity.getCertificate();
	}

	public EntityAuthentication authenticate(Serializable authEntityID, X509Certificate entityCertificate, PrivateKey entityKey)
			throws IOException, AuthenticationFailureException
	{
		byte[] nonce = newNonce();
		return authenticate(authEntityID, entityCertificate, nonce, sign(nonce, entityKey));
	}

	byte[] newNonce()
	{
		byte[] nonce = new byte[32];
		random.nextBytes(nonce);
		return nonce;
	}

	static byte[] sign(byte[] nonce, PrivateKey key) throws IOException
	{
		try
		{
			Signature signer = Signature.getInstance(EntityIdentity.kSignatureAlgorithm);
			signer.initSign(key);
			signer.update(nonce);
			return signer.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Could not sign challenge", e);
		}
	}

	/**
	 * Checks that signature is nonce signed by the key of entityCertificate and that the certificate
	 * is the one known for authEntityID (the first one seen is kept).
	 */
	synchronized EntityAuthentication authenticate(Serializable authEntityID, X509Certificate entityCertificate, byte[] nonce, byte[] signature)
			throws IOException, AuthenticationFailureException
	{
		try
		{
			entityCertificate.checkValidity();
			Signature verifier = Signature.getInstance(EntityIdentity.kSignatureAlgorithm);
			verifier.initVerify(entityCertificate.getPublicKey());
			verifier.update(nonce);
			if (!verifier.verify(signature))
				throw new AuthenticationFailureException("Entity " + authEntityID + " did not prove its key");
			String alias = kEntityAliasPrefix + authEntityID;
			Certificate known = keyStore.getCertificate(alias);
			if (known == null)
			{
				keyStore.setCertificateEntry(alias, entityCertificate);
				EntityIdentity.saveKeyStore(keyStore, keyStoreFile);
			}
			else if (!known.equals(entityCertificate))
				throw new AuthenticationFailureException("Entity " + authEntityID + " presented a different certificate");
			return new EntityAuthentication(authEntityID, entityCertificate, entityID, System.currentTimeMillis() + kAuthenticationLifetime, identity.getKey());
		}
		catch (GeneralSecurityException e)
		{
			throw new AuthenticationFailureException("Entity " + authEntityID + " not authenticated: " + e);
		}
	}

	/**
	 * Serves one connection: sends this server's ID, certificate and a challenge; if the client
	 * answers with its ID, certificate and signed challenge, sends back a ticket or the reason for
	 * refusal.
	 */
	public void handleConnection(Socket socket)
	{
		try (Socket closeSocket = socket)
		{
			socket.setSoTimeout(60000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			byte[] nonce = newNonce();
			out.writeObject(entityID);
			out.writeObject(getServerCertificate());
			out.writeObject(nonce);
			out.flush();
			ObjectInputStream in = EntityIdentity.openObjectInput(socket.getInputStream());
			Serializable clientID = (Serializable)in.readObject();
			if (clientID == null)
				return;
			X509Certificate clientCertificate = (X509Certificate)in.readObject();
			byte[] signature = (byte[])in.readObject();
			try
			{
				out.writeObject(authenticate(clientID, clientCertificate, nonce, signature));
			}
			catch (AuthenticationFailureException e)
			{
				Logger.getLogger(getClass()).warn(e.getMessage());
				out.writeObject(e.getMessage());
			}
			out.flush();
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			Logger.getLogger(getClass()).warn("Entity authentication connection failed", e);
		}
	}
}
