/*
 * A remote interface that returns a RemotePerformanceInfoReaderIF for the execution plan status
 * with the given ID.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.server.RemotePerformanceInfoReaderIF;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemotePerformanceInfoReaderStorage extends Remote
{
	public RemotePerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(ExecutionPlanStatusID id) throws RemoteException;
}
