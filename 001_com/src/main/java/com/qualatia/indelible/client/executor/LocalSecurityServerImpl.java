/*
 * RMI server object that answers password-file lookups by passing each user to the
 * LocalPasswordStore given at construction and returning its File unchanged.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.util.User;

import java.io.File;
import java.rmi.RemoteException;

public class LocalSecurityServerImpl extends IndelibleUnicastRemoteObject implements LocalSecurityServer
{

	private static final long serialVersionUID = 8255452551681366396L;
	LocalPasswordStore passwordStore;
	
	public LocalSecurityServerImpl(LocalPasswordStore inPasswordStore) throws RemoteException
	{
		passwordStore = inPasswordStore;
	}

	public File getUserPasswordFile(User userID) throws RemoteException
	{
		File returnFile = passwordStore.getUserPasswordFile(userID);		
		return returnFile;
	}

}
