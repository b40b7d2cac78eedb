/*
 * RMI-exported server side of RemoteOIDSupplier that passes each remote getNewOID call straight to
 * the ObjectIDFactory given at construction, returning the factory's result to the caller.
 */
package com.qualatia.indelible.oid;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RemoteOIDSupplierImpl extends UnicastRemoteObject implements RemoteOIDSupplier
{
	private static final long serialVersionUID = 8411931584939357313L;

	private transient ObjectIDFactory oidFactory;

	public RemoteOIDSupplierImpl(ObjectIDFactory oidFactory) throws RemoteException
	{
		super();
		this.oidFactory = oidFactory;
	}

	public ObjectID getNewOID(byte type) throws RemoteException
	{
		return oidFactory.getNewOID(type);
	}
}
