package com.qualatia.indelible.client.executor;

import com.qualatia.util.User;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LocalSecurityServer extends Remote
{
	/**
	 * Returns a File whose absolute path is the User's password file
	 */
	public File getUserPasswordFile(User userID) throws RemoteException;

}
