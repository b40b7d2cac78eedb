// Stand-in for the network file-system library's EntityAuthenticationServer (served by no registry):
// a security server, local (EntityAuthenticationServerCore) or reached over a socket
// (EntityAuthenticationServerFirehoseClient).
package com.qualatia.indelible.indeliblefs.security;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface EntityAuthenticationServer
{
	public Serializable getEntityID() throws IOException;

	public X509Certificate getServerCertificate() throws IOException;

	/**
	 * Proves, with entityKey, that the caller is the entity of entityCertificate, and returns the
	 * server's ticket for it. The key never leaves the caller.
	 */
	public EntityAuthentication authenticate(Serializable entityID, X509Certificate entityCertificate, PrivateKey entityKey)
			throws IOException, AuthenticationFailureException;
}
