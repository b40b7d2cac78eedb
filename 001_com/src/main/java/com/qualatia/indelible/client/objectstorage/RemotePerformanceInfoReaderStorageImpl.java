/*
 * Exposes a local PerformanceInfoReaderStorage over RMI. The reader lookup is forwarded to the
 * wrapped storage, and any reader found is wrapped in a RemotePerformanceInfoReaderImpl so that it
 * goes back to the caller as a remote object rather than a copy.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;
import com.qualatia.indelible.server.RemotePerformanceInfoReaderIF;
import com.qualatia.indelible.server.RemotePerformanceInfoReaderImpl;

import java.rmi.RemoteException;

public class RemotePerformanceInfoReaderStorageImpl extends IndelibleUnicastRemoteObject
		implements RemotePerformanceInfoReaderStorage
{
	private static final long serialVersionUID = -3172625706364094331L;
	private PerformanceInfoReaderStorage localStorage;

	public RemotePerformanceInfoReaderStorageImpl(PerformanceInfoReaderStorage localStorage) throws RemoteException
	{
		this.localStorage = localStorage;
	}

	@Override
	public RemotePerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(
			ExecutionPlanStatusID planStatusID) throws RemoteException
	{
		PerformanceInfoReaderIF local = localStorage.getPerformanceInfoReaderForExecutionPlanStatusID(planStatusID);
		RemotePerformanceInfoReaderImpl remotePerfInfoReader = null;
		// A missing reader is passed back as null instead of being wrapped, so remote callers must
		// test the result for null.
		if (local != null)
			remotePerfInfoReader = new RemotePerformanceInfoReaderImpl(local);
		return remotePerfInfoReader;
	}

}
