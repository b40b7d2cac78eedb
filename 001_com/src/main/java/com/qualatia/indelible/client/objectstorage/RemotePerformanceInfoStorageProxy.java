/*
 * Adapts a RemotePerformanceInfoReaderStorage stub to the local PerformanceInfoReaderStorage
 * interface, so local code can reach performance readers held by another process. A lookup goes
 * out through the remote stub and comes back wrapped in a RemotePerformanceInfoWrapper. Creation
 * never touches the remote side: it builds a PerformanceInfo with a fresh ID from ObjectStorage's
 * OID factory.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.PerformanceInfoID;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;
import com.qualatia.indelible.server.RemotePerformanceInfoReaderIF;
import com.qualatia.indelible.server.RemotePerformanceInfoWrapper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Client-side adapter that presents a remote reader storage through the local
 * PerformanceInfoReaderStorage interface. The lookup of an existing reader is forwarded; a new reader,
 * for a plan run in a subprocess engine, is kept in this process. Every other method throws
 * UnsupportedOperationException.
 */
public class RemotePerformanceInfoStorageProxy implements PerformanceInfoReaderStorage
{
	/**
	 * Stub for the remote storage; the reader lookup is the only method that uses it.
	 */
	private RemotePerformanceInfoReaderStorage remote;
	
	public RemotePerformanceInfoStorageProxy(RemotePerformanceInfoReaderStorage remote)
	{
		this.remote = remote;
	}
	public long getLastChangedTime() throws RemoteException
	{
		throw new UnsupportedOperationException();
	}

	public void updateObject(IndelibleObject newInfo) throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public IndelibleObject retrieveObject(ObjectID objectID) throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public boolean deleteObject(ObjectID oid) throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public ArrayList<ObjectID> getObjectsForCurrentUser() throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public ArrayList<ObjectID> getObjects() throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public ArrayList<ObjectID> searchForPropertyMatches(String propertyName,
			PropertyMatcher matchTest) throws RemoteException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public PerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(
			ExecutionPlanStatusID planStatusID) throws RemoteException
	{
		RemotePerformanceInfoWrapper returnReader = null;
		RemotePerformanceInfoReaderIF returnRemote = remote.getPerformanceInfoReaderForExecutionPlanStatusID(planStatusID);
		// A null from the remote side means no reader exists for that plan status, and it is
		// passed on as null rather than wrapped.
		if (returnRemote != null)
			returnReader = new RemotePerformanceInfoWrapper(returnRemote);
		return returnReader;
	}

	public PerformanceInfoReaderIF createPerformanceInfoReader(ExecutionPlanStatusID planStatusID) throws RemoteException, IOException
	{
		// The new ID is requested from the shared OID factory with PerformanceInfo.class as its
		// kind, and the cast relies on the factory returning a PerformanceInfoID for that kind;
		// this method makes no remote call.
		return new PerformanceInfo((PerformanceInfoID)ObjectStorage.getOIDFactory().getNewOID(PerformanceInfo.class), planStatusID);
	}

}
