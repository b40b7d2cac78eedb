/*
 * Accumulates copy and scan counts together with the time span they cover. fileScanUpdate and
 * fileCopyUpdate add counts, set the matching flag and push endTime forward. updateFromValue
 * merges another value by widening the span, summing counts and OR-ing flags. The rate getters
 * divide a count by getSeconds. Mutators that touch several fields are synchronized; setPaused and
 * the flag setters and getters are not.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.FilePath;

import java.io.Serializable;

/**
 * Progress counted in one time bucket of a PerformanceInfo (one second), or in several buckets
 * merged with updateFromValue. Rates are per second of the bucket's span, a span shorter than a
 * second counting as one second.
 */
public class PerformanceValue implements Serializable
{
	private static final long serialVersionUID = -4710954417203931558L;
	/**
	 * endTime only moves forward through setEndTime; startTime moves back only when a value with
	 * an earlier start is merged in.
	 */
	private long startTime, endTime;
	private long bytesCopied;
	private long filesCopied;
	private long filesScanned;
	private boolean paused, hasScannedFiles, hasCopiedFiles;

	public PerformanceValue(long startTime)
	{
		this.startTime = startTime;
		this.endTime = startTime;
	}

	/**
	 * Copies every field; all are primitives, so later updates to either object leave the other
	 * unchanged.
	 */
	public PerformanceValue(PerformanceValue copyValue)
	{
		startTime = copyValue.startTime;
		endTime = copyValue.endTime;
		bytesCopied = copyValue.bytesCopied;
		filesCopied = copyValue.filesCopied;
		filesScanned = copyValue.filesScanned;
		paused = copyValue.paused;
		hasScannedFiles = copyValue.hasScannedFiles;
		hasCopiedFiles = copyValue.hasCopiedFiles;
	}

	/**
	 * Adds the counts of a later value to this one and stretches this span to cover it.
	 */
	public synchronized void updateFromValue(PerformanceValue addValue)
	{
		// Example: this 1000–2000 with 100 bytes merged with 2500–3500 with 300 bytes gives
		// 1000–3500 and 400 bytes, so 400 / 2.5 s = 160 bytes per second.
		if (addValue.endTime > endTime)
			endTime = addValue.endTime;
		if (addValue.startTime < startTime)
			startTime = addValue.startTime;
		bytesCopied += addValue.bytesCopied;
		filesCopied += addValue.filesCopied;
		filesScanned += addValue.filesScanned;
		// The merged value is paused if either part was paused.
		paused |= addValue.paused;
		hasScannedFiles |= addValue.hasScannedFiles;
		hasCopiedFiles |= addValue.hasCopiedFiles;
	}

	public synchronized void fileScanUpdate(long updateTime, int filesScannedThisUpdate)
	{
		setEndTime(updateTime);
		filesScanned += filesScannedThisUpdate;
		hasScannedFiles = true;
	}

	public synchronized void fileCopyUpdate(long updateTime, long bytesCopiedThisUpdate, FilePath lastFile, int filesCopiedThisUpdate)
	{
		setEndTime(updateTime);
		bytesCopied += bytesCopiedThisUpdate;
		filesCopied += filesCopiedThisUpdate;
		hasCopiedFiles = true;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public synchronized void setEndTime(long endTime)
	{
		// Earlier times are ignored, so out-of-order updates cannot shrink the span.
		if (endTime > this.endTime)
			this.endTime = endTime;
	}

	private double getSeconds()
	{
		// Example: a 0–400 ms span gives 0.4, which is raised to 1.0, so 5000 bytes reads as 5000
		// per second rather than 12500; a zero span never divides by zero.
		double seconds = (endTime - startTime) / 1000.0;
		return seconds < 1.0 ? 1.0 : seconds;
	}

	public synchronized double getBytesCopiedPerSecond()
	{
		return bytesCopied / getSeconds();
	}

	public double getMegabytesCopiedPerSecond()
	{
		// Binary megabytes: 1,048,576 bytes each.
		return getBytesCopiedPerSecond() / (1024.0 * 1024.0);
	}

	public synchronized double getFilesCopiedPerSecond()
	{
		return filesCopied / getSeconds();
	}

	public synchronized double getFilesScannedPerSecond()
	{
		return filesScanned / getSeconds();
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean hasScannedFiles()
	{
		return hasScannedFiles;
	}

	public void setHasScannedFiles(boolean hasScannedFiles)
	{
		this.hasScannedFiles = hasScannedFiles;
	}

	public boolean hasCopiedFiles()
	{
		return hasCopiedFiles;
	}

	public void setHasCopiedFiles(boolean hasCopiedFiles)
	{
		this.hasCopiedFiles = hasCopiedFiles;
	}

	@Override
	public String toString()
	{
		return "PerformanceValue(" + startTime + "-" + endTime + ", " + bytesCopied + " bytes, " + filesCopied + " files copied, "
			+ filesScanned + " scanned" + (paused ? ", paused" : "") + ")";
	}
}
