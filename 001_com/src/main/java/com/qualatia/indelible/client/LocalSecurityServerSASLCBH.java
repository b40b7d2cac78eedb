/*
 * Supplies SASL name and password callbacks from static state that is shared by every handler
 * instance. setup fetches the executing user's name and reads the password as the trimmed first
 * line of the file that LocalSecurityServer gives for that user, then marks the state initialized.
 * Before setup succeeds, handle answers with a fixed default name and password, so setup must run
 * first for user-specific credentials to be sent.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.LocalSecurityServer;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Category;

public class LocalSecurityServerSASLCBH implements CallbackHandler 
{
	static String user;
	static String password;
	static boolean initialized;
	private static Category cat = Category.getInstance(LocalSecurityServerSASLCBH.class);



	public static void setup(LocalSecurityServer lss) throws UserNotFoundException, RemoteException, FileNotFoundException, IOException
	{
		User userID = SystemInfo.getSystemInfo().getExecutingUser();
		user = userID.getUserName();
		File passwordFile = lss.getUserPasswordFile(userID);
		FileReader pwFileReader = new FileReader(passwordFile);
		BufferedReader bufReader = new BufferedReader(pwFileReader);
		try
		{
			password = bufReader.readLine().trim();
		}
		finally
		{
			// The reader is closed in finally, so the file is released even if reading fails.
			bufReader.close();
		}
		// The flag is set only after user and password are both stored, so a read failure leaves
		// handle giving the defaults on a first setup.
		initialized = true;
	}


	public void handle(Callback[] callbacks) 
			throws IOException, UnsupportedCallbackException {
		// Until setup() has run, the default RMI credentials are supplied
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				if (initialized)
					((NameCallback)callbacks[i]).setName(user);
				else
					((NameCallback)callbacks[i]).setName("indelibleRMI");
			} else if (callbacks[i] instanceof PasswordCallback) {
				if (initialized)
					((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
				else
					((PasswordCallback)callbacks[i]).setPassword("indelibleRMI".toCharArray());
			} else {
				// Any other callback type aborts the whole call, although callbacks earlier in the
				// array have already been filled.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
