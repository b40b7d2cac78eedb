package com.qualatia.indelible.oid;

import java.rmi.RemoteException;

/**
 * An ObjectIDFactory for processes that don't own the object storage: each new ID is taken from
 * the storage owner through a RemoteOIDSupplier. Object classes are mapped to ID types here.
 */
public class ClientObjectIDFactory extends ObjectIDFactory
{
	private final RemoteOIDSupplier supplier;

	public ClientObjectIDFactory(RemoteOIDSupplier supplier)
	{
		this.supplier = supplier;
	}

	/**
	 * A lost connection to the supplier gives IllegalStateException.
	 */
	public ObjectID getNewOID(byte type)
	{
		try
		{
			return supplier.getNewOID(type);
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException("Could not get a new object ID from the storage owner", e);
		}
	}
}
