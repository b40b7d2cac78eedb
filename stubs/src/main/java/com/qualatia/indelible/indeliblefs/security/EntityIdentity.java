// Part of the stand-in for the network file-system library's entity security (served by no
// registry): an entity's key pair and self-signed certificate (subject CN = the entity ID's string
// form), kept in a PKCS12 keystore file that only its owner may read.
package com.qualatia.indelible.indeliblefs.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

@SuppressWarnings("deprecation")
public class EntityIdentity
{
	public static final String kIdentityAlias = "identity";
	public static final String kTrustedAliasPrefix = "trusted:";
	public static final String kSignatureAlgorithm = "SHA256withRSA";
	static final char[] kKeyStorePassword = "indelible-entity".toCharArray();
	static final String kSerialFilter = "java.lang.*;java.security.cert.*;sun.security.x509.X509CertImpl;org.bouncycastle.jcajce.provider.asymmetric.x509.*;com.qualatia.indelible.oid.*;com.qualatia.indelible.indeliblefs.security.*;[B;!*";

	private final PrivateKey key;
	private final X509Certificate certificate;

	public EntityIdentity(PrivateKey key, X509Certificate certificate)
	{
		this.key = key;
		this.certificate = certificate;
	}

	/**
	 * A new RSA key pair (from the BouncyCastle provider, which the programs install) with a
	 * self-signed certificate naming entityName, valid for 20 years.
	 */
	public static EntityIdentity create(String entityName) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Principal name = new X500Principal("CN=" + entityName);
		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
		certGenerator.setSerialNumber(new BigInteger(64, new SecureRandom()));
		certGenerator.setIssuerDN(name);
		certGenerator.setSubjectDN(name);
		long now = System.currentTimeMillis();
		certGenerator.setNotBefore(new Date(now - 24L * 3600 * 1000));
		certGenerator.setNotAfter(new Date(now + 20L * 365 * 24 * 3600 * 1000));
		certGenerator.setPublicKey(keyPair.getPublic());
		certGenerator.setSignatureAlgorithm(kSignatureAlgorithm);
		try
		{
			byte[] encoded = certGenerator.generate(keyPair.getPrivate()).getEncoded();
			X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
			return new EntityIdentity(keyPair.getPrivate(), certificate);
		}
		catch (CertificateException e)
		{
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException("Could not sign certificate for " + entityName, e);
		}
	}

	public static EntityIdentity fromKeyStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		PrivateKey key = (PrivateKey)keyStore.getKey(kIdentityAlias, kKeyStorePassword);
		if (key == null)
			throw new KeyStoreException("Keystore holds no identity");
		return new EntityIdentity(key, (X509Certificate)keyStore.getCertificate(kIdentityAlias));
	}

	public void storeIn(KeyStore keyStore) throws KeyStoreException
	{
		keyStore.setKeyEntry(kIdentityAlias, key, kKeyStorePassword, new Certificate[]{certificate});
	}

	public static KeyStore newKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		return keyStore;
	}

	public static KeyStore loadKeyStore(File keyStoreFile) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, kKeyStorePassword);
		}
		return keyStore;
	}

	/**
	 * Written, in a directory made where missing, to a new file which then replaces the old one, readable by its owner only.
	 */
	public static void saveKeyStore(KeyStore keyStore, File keyStoreFile) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		File tempFile = new File(keyStoreFile.getPath() + ".new");
		keyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(tempFile))
		{
			keyStore.store(out, kKeyStorePassword);
		}
		tempFile.setReadable(false, false);
		tempFile.setWritable(false, false);
		tempFile.setReadable(true, true);
		tempFile.setWritable(true, true);
		if (!tempFile.renameTo(keyStoreFile))
			throw new IOException("Could not replace " + keyStoreFile);
	}

	public static String getEntityName(X509Certificate certificate)
	{
		String name = certificate.getSubjectX500Principal().getName();
		return name.startsWith("CN=") ? name.substring(3) : name;
	}

	/**
	 * Whether the keystore holds certificate as a trusted server certificate.
	 */
	public static boolean isTrusted(KeyStore keyStore, X509Certificate certificate) throws KeyStoreException
	{
		Certificate trusted = keyStore.getCertificate(kTrustedAliasPrefix + getEntityName(certificate));
		return trusted != null && trusted.equals(certificate);
	}

	public static void trust(KeyStore keyStore, X509Certificate certificate) throws KeyStoreException
	{
		keyStore.setCertificateEntry(kTrustedAliasPrefix + getEntityName(certificate), certificate);
	}

	public PrivateKey getKey()
	{
		return key;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	/**
	 * Connects over AF_UNIX when address is a socket file, otherwise over TCP.
	 */
	public static Socket connect(SocketAddress address) throws IOException
	{
		Socket socket = address instanceof AFUNIXSocketAddress ? AFUNIXSocket.newInstance() : new Socket();
		socket.connect(address, 30000);
		return socket;
	}

	/**
	 * An object stream that accepts only IDs, certificates, authentications and byte arrays.
	 */
	static ObjectInputStream openObjectInput(InputStream in) throws IOException
	{
		ObjectInputStream objectIn = new ObjectInputStream(in);
		objectIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=20;" + kSerialFilter));
		return objectIn;
	}
}
