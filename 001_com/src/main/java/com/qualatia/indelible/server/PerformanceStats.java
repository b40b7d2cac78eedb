/*
 * Serializable snapshot of a job's progress, built by PerformanceInfo.getPerformanceStats and read
 * through getters. Every field is set once in the constructor, and there are no setters.
 */
package com.qualatia.indelible.server;

import java.io.Serializable;

public class PerformanceStats implements Serializable
{
	private static final long serialVersionUID = -2968302249402312934L;
	private int numValues;
	private double maxMBPS;
	private double maxFPS;
	private double maxFSPS;
	private long startTime;
	private long endTime;
	private long totalBytesToBeCopied;
	private long totalBytesCopied;
	private long totalFilesToBeCopied;
	private long totalFilesCopied;
	private long filesScanned;
	private double fsps;
	private double fps;
	/**
	 * Holds the bucket object itself, so that bucket is serialized along with the snapshot.
	 */
	private PerformanceValue lastValue;
	/**
	 * Milliseconds, or -1 when PerformanceInfo had no estimate.
	 */
	private long estimatedTimeRemaining;
	
	/**
	 * Times are milliseconds since the epoch; startTime and endTime are 0 when no message had
	 * arrived.
	 */
	public PerformanceStats(int numValues, double maxMBPS, double maxFPS,
			double maxFSPS, long startTime, long endTime,
			long totalBytesToBeCopied, long totalBytesCopied, long totalFilesToBeCopied,
			long totalFilesCopied, long filesScanned, double fsps, double fps,
			PerformanceValue lastValue, long estimatedTimeRemaining) {
		super();
		this.numValues = numValues;
		this.maxMBPS = maxMBPS;
		this.maxFPS = maxFPS;
		this.maxFSPS = maxFSPS;
		this.startTime = startTime;
		this.endTime = endTime;
		this.totalBytesToBeCopied = totalBytesToBeCopied;
		this.totalBytesCopied = totalBytesCopied;
		this.totalFilesToBeCopied = totalFilesToBeCopied;
		this.totalFilesCopied = totalFilesCopied;
		this.filesScanned = filesScanned;
		this.fsps = fsps;
		this.fps = fps;
		this.lastValue = lastValue;
		this.estimatedTimeRemaining = estimatedTimeRemaining;
	}

	public int getNumValues()
	{
		return numValues;
	}

	public double getMaxMBPS() 
	{
		return maxMBPS;
	}

	public double getMaxFPS() 
	{
		return maxFPS;
	}

	public double getMaxFSPS() 
	{
		return maxFSPS;
	}

	public long getStartTime() 
	{
		return startTime;
	}

	public long getEndTime() 
	{
		return endTime;
	}

	public long getTotalBytesToBeCopied() 
	{
		return totalBytesToBeCopied;
	}

	public long getTotalBytesCopied()
	{
		// Caps the count at the expected total: 1200 bytes copied of 1000 reports 1000.
		// getTotalFilesCopied applies no such cap.
		if (totalBytesCopied > totalBytesToBeCopied)
			return totalBytesToBeCopied;
		return totalBytesCopied;
	}

	public long getTotalFilesToBeCopied()
	{
		return totalFilesToBeCopied;
	}

	public long getTotalFilesCopied() 
	{
		return totalFilesCopied;
	}

	public long getFilesScanned()
	{
		return filesScanned;
	}

	public double getFSPS() 
	{
		return fsps;
	}

	public double getFPS() 
	{
		return fps;
	}

	public PerformanceValue getLastValue() 
	{
		return lastValue;
	}

	public long getEstimatedTimeRemaining() {
		return estimatedTimeRemaining;
	}

	
}
