/*
 * The remote form of the performance reader: the same reads of a running plan's progress counters,
 * rates and timing, each declaring RemoteException. RemotePerformanceInfoReaderImpl answers these
 * calls in the exporting process by passing them to a local reader. RemotePerformanceInfoWrapper
 * calls them from the client side and turns each RemoteException into a logged default answer.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.oid.ObjectID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * PerformanceInfoReaderIF over RMI: the executor exports a RemotePerformanceInfoReaderImpl for a
 * running plan's PerformanceInfo and clients read it through RemotePerformanceInfoWrapper.
 */
public interface RemotePerformanceInfoReaderIF extends Remote
{
	public ObjectID getOID() throws RemoteException;
	public int getNumValues() throws RemoteException;
	public PerformanceValue[] getPerformanceValues(int startOffset, int endOffset) throws RemoteException;
	public PerformanceValue getLastValue() throws RemoteException;
	public double getMaxMBPS() throws RemoteException;
	public double getMaxFPS() throws RemoteException;
	public double getMaxFSPS() throws RemoteException;
	public long getStartTime() throws RemoteException;
	public long getEndTime() throws RemoteException;
	public long getTotalBytesCopied() throws RemoteException;
	public long getTotalFilesCopied() throws RemoteException;
	public long getFilesScanned() throws RemoteException;
	public double getFSPS() throws RemoteException;
	public double getFPS() throws RemoteException;
	/**
	 * The call runs in the exporting process, so the caller stays blocked in the remote call for
	 * as long as the local reader's waitForUpdate takes.
	 */
	public PerformanceStats waitForUpdate(long waitTimeMS) throws RemoteException;
	public PerformanceStats getPerformanceStats() throws RemoteException;
	public long getTotalBytesToBeCopied() throws RemoteException;
	public long getTotalFilesToBeCopied() throws RemoteException;
}
