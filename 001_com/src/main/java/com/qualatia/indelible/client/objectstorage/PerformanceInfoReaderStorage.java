/*
 * Declares remote storage for performance-info readers. It adds, on top of the generic
 * object-storage operations, lookup by execution-plan status ID and creation of a new reader tied
 * to such an ID.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;

import java.io.IOException;
import java.rmi.RemoteException;

public interface PerformanceInfoReaderStorage extends ObjectStorageIF
{
	PerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(ExecutionPlanStatusID executionPlanStatusID)
			throws RemoteException;
	PerformanceInfoReaderIF createPerformanceInfoReader(ExecutionPlanStatusID executionPlanStatusID) throws RemoteException, IOException;
}
