// Stand-in for cryptix.sasl.ServerFactory (Cryptix SASL library, served by no registry): hands every
// request on to the JDK's own javax.security.sasl servers. With no callback handler given, passwords
// come from the CRAM-MD5 password file named by the system property cryptix.sasl.crammd5.password.file.
package cryptix.sasl;

import cryptix.sasl.crammd5.PasswordFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public class ServerFactory implements SaslServerFactory
{
	public static final String kPasswordFileProperty = "cryptix.sasl.crammd5.password.file";

	public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
			CallbackHandler cbh) throws SaslException
	{
		if (cbh == null)
			cbh = new PasswordFileHandler();
		return Sasl.createSaslServer(mechanism, protocol, serverName, props, cbh);
	}

	public String[] getMechanismNames(Map<String, ?> props)
	{
		return new String[]{"CRAM-MD5"};
	}

	/**
	 * Supplies the stored password of the user the client names; the JDK's CRAM-MD5 server checks the
	 * client's digest against it.
	 */
	static class PasswordFileHandler implements CallbackHandler
	{
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
		{
			String user = null;
			for (Callback curCallback : callbacks)
			{
				if (curCallback instanceof NameCallback)
				{
					NameCallback nameCallback = (NameCallback)curCallback;
					user = nameCallback.getName() != null ? nameCallback.getName() : nameCallback.getDefaultName();
				}
				else if (curCallback instanceof PasswordCallback)
				{
					String fileName = System.getProperty(kPasswordFileProperty);
					if (fileName == null)
						throw new SaslException("No CRAM-MD5 password file (" + kPasswordFileProperty + " not set)");
					String[] entry = new PasswordFile(new File(fileName)).lookup(user);
					((PasswordCallback)curCallback).setPassword(entry[1].toCharArray());
				}
				else if (curCallback instanceof AuthorizeCallback)
				{
					AuthorizeCallback authorize = (AuthorizeCallback)curCallback;
					authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
				}
				else
					throw new UnsupportedCallbackException(curCallback);
			}
		}
	}
}
