// Stand-in for the network file-system library's EntityAuthentication (served by no registry): a
// ticket in which a security server states, under its signature, that an entity proved it holds the
// key of its certificate. Anyone holding the server's certificate can check it.
package com.qualatia.indelible.indeliblefs.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class EntityAuthentication implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Serializable entityID;
	private final Serializable serverID;
	private final X509Certificate entityCertificate;
	private final long expires;
	private byte[] signature;

	EntityAuthentication(Serializable entityID, X509Certificate entityCertificate, Serializable serverID, long expires, PrivateKey serverKey) throws GeneralSecurityException
	{
		this.entityID = entityID;
		this.entityCertificate = entityCertificate;
		this.serverID = serverID;
		this.expires = expires;
		Signature signer = Signature.getInstance(EntityIdentity.kSignatureAlgorithm);
		signer.initSign(serverKey);
		signer.update(getSignedBytes());
		signature = signer.sign();
	}

	private byte[] getSignedBytes() throws GeneralSecurityException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(entityID.toString());
			out.writeUTF(serverID.toString());
			out.write(entityCertificate.getEncoded());
			out.writeLong(expires);
			out.flush();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * True when serverCertificate's key made this ticket and it has not expired.
	 */
	public boolean verify(X509Certificate serverCertificate)
	{
		try
		{
			Signature verifier = Signature.getInstance(EntityIdentity.kSignatureAlgorithm);
			verifier.initVerify(serverCertificate.getPublicKey());
			verifier.update(getSignedBytes());
			return verifier.verify(signature) && System.currentTimeMillis() < expires;
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	public Serializable getEntityID()
	{
		return entityID;
	}

	public Serializable getServerID()
	{
		return serverID;
	}

	public X509Certificate getEntityCertificate()
	{
		return entityCertificate;
	}

	public long getExpires()
	{
		return expires;
	}
}
