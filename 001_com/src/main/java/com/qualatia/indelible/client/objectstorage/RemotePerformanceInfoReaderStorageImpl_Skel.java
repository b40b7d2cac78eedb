/*
 * Server-side RMI skeleton for RemotePerformanceInfoReaderStorageImpl. dispatch first checks the
 * caller's interface hash, then reads the single ExecutionPlanStatusID argument from the call
 * stream. It invokes the lookup on the target object and writes the result back as a normal
 * return. The operations table lists the one remote method, and its index 0 is the opnum a caller
 * sends.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.server.RemotePerformanceInfoReaderIF;

public final class RemotePerformanceInfoReaderStorageImpl_Skel
				implements java.rmi.server.Skeleton
{
	private static final java.rmi.server.Operation[] operations = {
					new java.rmi.server.Operation(
									"com.qualatia.indelible.server.RemotePerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(com.qualatia.indelible.oid.ExecutionPlanStatusID)")};

	private static final long interfaceHash = -7153549367832436319L;

	public void dispatch(java.rmi.Remote obj,
					java.rmi.server.RemoteCall call,
					int opnum, long hash)
					throws java.lang.Exception
	{
		// A stub built against a different remote interface sends a different hash, and it is
		// rejected here before any argument is read.
		if (hash != interfaceHash)
			throw new java.rmi.server.SkeletonMismatchException(
							"interface hash mismatch");

		com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorageImpl server = (com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorageImpl) obj;
		switch (opnum) {
			case 0:    // getPerformanceInfoReaderForExecutionPlanStatusID(ExecutionPlanStatusID)
			{
				// Unmarshal parameters
				ExecutionPlanStatusID id0;
				try {
					java.io.ObjectInput in = call.getInputStream();
					id0 = (com.qualatia.indelible.oid.ExecutionPlanStatusID) in.readObject();
				} catch (java.io.IOException e) {
					throw new java.rmi.UnmarshalException(
									"error unmarshalling arguments", e);
				} catch (java.lang.ClassNotFoundException e) {
					throw new java.rmi.UnmarshalException(
									"error unmarshalling arguments", e);
				} finally {
					// The input stream is released in every case, before the server method runs,
					// so the input side of the call is finished before the result stream is
					// opened.
					call.releaseInputStream();
				}

				RemotePerformanceInfoReaderIF result = server.getPerformanceInfoReaderForExecutionPlanStatusID(id0);
				try {
					// Passing true marks this as a normal return; an exception thrown by the
					// server method propagates out of dispatch instead.
					java.io.ObjectOutput out = call.getResultStream(true);
					out.writeObject(result);
				} catch (java.io.IOException e) {
					throw new java.rmi.MarshalException(
									"error marshalling return", e);
				}
				break;
			}

			default:
				// Any opnum other than 0 is rejected, because the operations table has only one
				// entry.
				throw new java.rmi.UnmarshalException("invalid method number");
		}
	}

	public java.rmi.server.Operation[] getOperations()
	{
		// A clone is handed out so that callers cannot alter the shared static table.
		return (java.rmi.server.Operation[]) operations.clone();
	}
    
}
