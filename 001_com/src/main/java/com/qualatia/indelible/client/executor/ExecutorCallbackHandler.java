package com.qualatia.indelible.client.executor;

import cryptix.sasl.crammd5.PasswordFile;

import java.io.File;
import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslException;

/**
 * SASL callback handler of the executor (named by cryptix.sasl.rmi.callback.handler). The executor
 * connects as the RMI user, whose password it reads from its own CRAM-MD5 password file
 * (cryptix.sasl.crammd5.password.file, set by DefaultLocalPasswordStore).
 */
public class ExecutorCallbackHandler implements CallbackHandler
{
	public static final String kRMIUser = "indelibleRMI";

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		for (Callback curCallback : callbacks)
		{
			if (curCallback instanceof NameCallback)
			{
				((NameCallback)curCallback).setName(kRMIUser);
			}
			else if (curCallback instanceof PasswordCallback)
			{
				String passwordFileName = System.getProperty("cryptix.sasl.crammd5.password.file");
				if (passwordFileName == null)
					throw new SaslException("Executor password file not set up");
				String[] entry = new PasswordFile(new File(passwordFileName)).lookup(kRMIUser);
				((PasswordCallback)curCallback).setPassword(entry[1].toCharArray());
			}
			else
			{
				throw new UnsupportedCallbackException(curCallback);
			}
		}
	}
}
