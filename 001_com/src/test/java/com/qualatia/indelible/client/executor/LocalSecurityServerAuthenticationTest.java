/*
 * Exports a password-file server over RMI sockets that authenticate with SASL. It then calls the
 * server twice as the executing user. In the first call the client callback handler reads a wrong
 * password file, and the call must fail with a RemoteException. In the second it reads the file
 * the password store hands out, and the call must succeed and return that same file. The export is
 * undone in finally.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.LocalSecurityServerSASLCBH;
import com.qualatia.util.SystemInfo;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.rmi.SaslSocketFactory;
import cryptix.sasl.security.Sasl;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class LocalSecurityServerAuthenticationTest
{
	/**
	 * The executor's password store hands the user a password file; an RMI connection made with that
	 * password is accepted by CRAM-MD5, one made with another password is refused.
	 */
	@Test
	public void userAuthenticatesWithHandedOutPasswordOnly() throws Exception
	{
		File tempDir = Files.createTempDirectory("lssauth").toFile();
		Properties properties = new Properties();
		// Password files go into the temp folder, so the test touches no real user's store.
		properties.setProperty("com.qualatia.indelible.client.PasswordDirectory", new File(tempDir, "passwords").getPath());
		final DefaultLocalPasswordStore passwordStore = new DefaultLocalPasswordStore(properties);
		// The same lambda serves as the exported remote object and, later, as the source the
		// callback handler reads the client's password from.
		LocalSecurityServer localServer = userID -> passwordStore.getUserPasswordFile(userID);

		// The SASL RMI layer is told which callback handler class to use, and both SASL factories
		// are installed before any connection is made.
		System.setProperty("cryptix.sasl.rmi.callback.handler", "com.qualatia.indelible.client.LocalSecurityServerSASLCBH");
		Sasl.setSaslServerFactory(new ServerFactory());
		Sasl.setSaslClientFactory(new ClientFactory());
		SaslSocketFactory socketFactory = new SaslSocketFactory();
		// Port 0 lets RMI choose a free port, and one SASL factory serves for both the client and
		// the server sockets.
		LocalSecurityServer remoteServer = (LocalSecurityServer)UnicastRemoteObject.exportObject(localServer, 0, socketFactory, socketFactory);
		try
		{
			File wrongPasswordFile = new File(tempDir, "wrong");
			Files.write(wrongPasswordFile.toPath(), "notThePassword\n".getBytes());
			// The client side now answers with the contents of a file that does not hold the
			// store's password.
			LocalSecurityServerSASLCBH.setup(userID -> wrongPasswordFile);
			try
			{
				remoteServer.getUserPasswordFile(SystemInfo.getSystemInfo().getExecutingUser());
				Assert.fail("Connection with a wrong password was accepted");
			}
			catch (RemoteException e)
			{
			}

			// Pointed at the store itself, the client reads the real password file and
			// authenticates.
			LocalSecurityServerSASLCBH.setup(localServer);
			File passwordFile = remoteServer.getUserPasswordFile(SystemInfo.getSystemInfo().getExecutingUser());
			Assert.assertEquals(passwordStore.getUserPasswordFile(SystemInfo.getSystemInfo().getExecutingUser()), passwordFile);
		}
		finally
		{
			// Unexporting with force set to true removes the object even if calls are still in
			// progress.
			UnicastRemoteObject.unexportObject(localServer, true);
		}
	}
}
