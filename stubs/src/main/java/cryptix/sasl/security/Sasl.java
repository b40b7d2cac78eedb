// Stand-in for cryptix.sasl.security.Sasl (Cryptix SASL library, served by no registry): holds the
// process-wide SASL client and server factories that the SASL RMI sockets (cryptix.sasl.rmi) use.
package cryptix.sasl.security;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;

import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslServerFactory;

public class Sasl
{
	private static SaslClientFactory clientFactory = new ClientFactory();
	private static SaslServerFactory serverFactory = new ServerFactory();

	public static synchronized void setSaslClientFactory(SaslClientFactory factory)
	{
		clientFactory = factory;
	}

	public static synchronized void setSaslServerFactory(SaslServerFactory factory)
	{
		serverFactory = factory;
	}

	public static synchronized SaslClientFactory getSaslClientFactory()
	{
		return clientFactory;
	}

	public static synchronized SaslServerFactory getSaslServerFactory()
	{
		return serverFactory;
	}
}
