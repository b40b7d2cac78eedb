/*
 * Exports a local performance reader to remote callers. Each method passes its arguments unchanged
 * to the one reader given at construction and returns its answer unchanged. No result is cached or
 * copied here, so every remote read shows the local reader's state at the moment of the call.
 * Callers reach this object through RemotePerformanceInfoWrapper, which treats a failed call as a
 * default value.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.oid.ObjectID;

import java.rmi.RemoteException;

/**
 * Exports a local PerformanceInfoReaderIF over RMI; every call is passed to the local reader.
 */
public class RemotePerformanceInfoReaderImpl extends IndelibleUnicastRemoteObject implements RemotePerformanceInfoReaderIF
{
	private static final long serialVersionUID = -2093841262870473145L;
	/**
	 * Transient, so the reader is never written out with this object. The constructor sets it
	 * once, and no method reassigns it.
	 */
	private transient PerformanceInfoReaderIF localReader;

	public RemotePerformanceInfoReaderImpl(PerformanceInfoReaderIF localReader) throws RemoteException
	{
		// Rejecting null here lets every forwarding method dereference localReader without a
		// check.
		if (localReader == null)
			throw new IllegalArgumentException("localReader cannot be null");
		this.localReader = localReader;
	}

	@Override
	public ObjectID getOID()
	{
		return localReader.getOID();
	}

	@Override
	public int getNumValues()
	{
		return localReader.getNumValues();
	}

	@Override
	public PerformanceValue[] getPerformanceValues(int startOffset, int endOffset)
	{
		// The offsets go to the local reader as given, so any range rule is the local reader's.
		return localReader.getPerformanceValues(startOffset, endOffset);
	}

	@Override
	public PerformanceValue getLastValue()
	{
		return localReader.getLastValue();
	}

	@Override
	public double getMaxMBPS()
	{
		return localReader.getMaxMBPS();
	}

	@Override
	public double getMaxFPS()
	{
		return localReader.getMaxFPS();
	}

	@Override
	public double getMaxFSPS()
	{
		return localReader.getMaxFSPS();
	}

	@Override
	public long getStartTime()
	{
		return localReader.getStartTime();
	}

	@Override
	public long getEndTime()
	{
		return localReader.getEndTime();
	}

	@Override
	public long getTotalBytesCopied()
	{
		return localReader.getTotalBytesCopied();
	}

	@Override
	public long getTotalFilesCopied()
	{
		return localReader.getTotalFilesCopied();
	}

	@Override
	public long getFilesScanned()
	{
		return localReader.getFilesScanned();
	}

	@Override
	public double getFSPS()
	{
		return localReader.getFSPS();
	}

	@Override
	public double getFPS()
	{
		return localReader.getFPS();
	}

	@Override
	public PerformanceStats waitForUpdate(long waitTimeMS)
	{
		// Blocks this remote call for as long as the local reader waits.
		return localReader.waitForUpdate(waitTimeMS);
	}

	@Override
	public PerformanceStats getPerformanceStats()
	{
		return localReader.getPerformanceStats();
	}

	@Override
	public long getTotalBytesToBeCopied()
	{
		return localReader.getTotalBytesToBeCopied();
	}

	@Override
	public long getTotalFilesToBeCopied()
	{
		return localReader.getTotalFilesToBeCopied();
	}
}
