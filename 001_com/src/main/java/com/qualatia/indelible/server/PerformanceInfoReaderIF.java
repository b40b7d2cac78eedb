/*
 * Read-only view of job progress, implemented by PerformanceInfo: per-second buckets, peak and
 * average rates, totals, and a blocking waitForUpdate.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.objectstorage.IndelibleObject;

public interface PerformanceInfoReaderIF extends IndelibleObject
{
	int getNumValues();
	public PerformanceValue[] getPerformanceValues(int startOffset,
			int endOffset);
	public PerformanceValue getLastValue();
	double getMaxMBPS();
	double getMaxFPS();
	double getMaxFSPS();
	public long getStartTime();
	public long getEndTime();
	public long getTotalBytesCopied();
	public long getTotalFilesCopied();
	public long getFilesScanned();
	public double getFSPS();
	public double getFPS();
	/**
	 * Blocks up to waitTimeMS for the next update, then returns current stats.
	 */
	public PerformanceStats waitForUpdate(long waitTimeMS);
	PerformanceStats getPerformanceStats();
	long getTotalBytesToBeCopied();
	long getTotalFilesToBeCopied();
}
