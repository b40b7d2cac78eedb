package com.qualatia.indelible.oid;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Lets another process take new IDs from this process's ObjectIDFactory, so all IDs come from one
 * generator.
 */
public interface RemoteOIDSupplier extends Remote
{
	public ObjectID getNewOID(byte type) throws RemoteException;
}
