// Stand-in for cryptix.sasl.ClientFactory (Cryptix SASL library, served by no registry): hands every
// request on to the JDK's own javax.security.sasl clients (CRAM-MD5 among them).
package cryptix.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class ClientFactory implements SaslClientFactory
{
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh) throws SaslException
	{
		return Sasl.createSaslClient(mechanisms, authorizationId, protocol, serverName, props, cbh);
	}

	public String[] getMechanismNames(Map<String, ?> props)
	{
		return new String[]{"CRAM-MD5"};
	}
}
