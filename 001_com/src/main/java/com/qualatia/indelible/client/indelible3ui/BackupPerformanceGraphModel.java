/*
 * Holds the per-second performance record of one backup run for the graph and its labels. A
 * PerformanceInfoReaderIF supplies the values and a PerformanceStats snapshot; a thread started by
 * the constructor blocks on the reader for updates and announces the new value count and the
 * maximum zoom as property changes. reset swaps the reader, drops the cached snapshot and wakes
 * that thread. Getters refresh the snapshot through updatePerformanceStats at most every 250 ms
 * and return zeroes while there is none. setMinMaxPositions and setZoom set numPositions, which
 * sizes the windows that getPerformanceValues and setStartOffset cut from the values.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.PerformanceInfoReaderIF;
import com.qualatia.indelible.server.PerformanceStats;
import com.qualatia.indelible.server.PerformanceValue;
import com.qualatia.util.logging.ErrorLogMessage;

import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.perf4j.log4j.Log4JStopWatch;

public class BackupPerformanceGraphModel extends IndelibleChangeModel
{
	public static final String kNumberOfValuesPropertyName = "numPerformanceValues";
	public static final String kStartOffsetPropertyName = "startOffset";
	public static final String kZoomValuePropertyName = "zoom";
	public static final String kNumPositionsPropertyName = "numPositions";
	public static final String kMaxZoomValuePropertyName = "maxZoom";
	private PerformanceInfoReaderIF performanceInfo;
	private PerformanceStats performanceStats;
	/**
	 * Time in ms of the last snapshot fetch, written both by the poll thread and by
	 * updatePerformanceStats, and compared against the 250 ms refresh window.
	 */
	long lastPerformanceStatsUpdate;
	private int numPositions;	// Could be smaller than the number of values, current graph will do it's own
							// x axis scaling.  Least number is the minimum number to be shown.
							// This should be set by the view
	private int minPositions;
	private int maxPositions;
	private int startOffset;
	private int zoomValue;
	private int maxZoom = 0;
	/**
	 * Runs pollLoop, which has no exit path, so it keeps waiting on the current reader or on this
	 * object.
	 */
	private Thread pollThread;
	
	public BackupPerformanceGraphModel()
	{
		super();
		// Called before the poll thread starts, so the initial zero-count and zoom notifications
		// are fired on the constructing thread.
		reset(null);
		pollThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pollLoop();
			}
		}, "BackupPerformanceGraphModel poll");
		pollThread.start();
	}
	
	/**
	 * The reader is read under the monitor, but waitForUpdate blocks for up to 1000 ms outside it,
	 * so synchronized getters and reset are not held up meanwhile. With no reader, wait(1000)
	 * gives up the monitor and reset's notifyAll ends it early. Any Throwable from a round leads
	 * to a 100 ms pause and another try; only an interrupt of that pause is logged.
	 */
	void pollLoop()
	{
		int oldPerformanceValuesSize = 0;
		while(true)
		{
			try
			{
				PerformanceInfoReaderIF pollReader;
				synchronized(this)
				{
					pollReader = performanceInfo;
				}
				if (pollReader != null)
				{
					performanceStats = pollReader.waitForUpdate(1000L);
					lastPerformanceStatsUpdate = System.currentTimeMillis();
					int numValues = performanceStats.getNumValues();
					Log4JStopWatch sw = new Log4JStopWatch("fire kNumberOfValuesPropertyName");
					firePropertyChange(kNumberOfValuesPropertyName, oldPerformanceValuesSize, numValues);
					int oldMaxZoom = maxZoom;
					maxZoom = calculateMaxZoom();
					firePropertyChange(kMaxZoomValuePropertyName, oldMaxZoom, maxZoom);
					sw.stop();
					oldPerformanceValuesSize = numValues;
				}
				else
				{
					synchronized(this)
					{
						this.wait(1000);
					}
				}
			}
			catch (Throwable t)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
	}
	/**
	 * Resets the model with a new set of performance information
	 * @param newPerformanceInfo
	 */
	public void reset(PerformanceInfoReaderIF newPerformanceInfo)
	{
		int oldPerformanceValuesSize = 0;
		int numValues = 0;
		synchronized(this)
		{
			// The old count comes from the old reader before the swap, the new one from the new
			// reader, or 0 when it is null.
			if (performanceInfo != null)
				oldPerformanceValuesSize = performanceInfo.getNumValues();
			performanceInfo = newPerformanceInfo;
			// The last plan's figures go with its reader
			performanceStats = null;
			if (performanceInfo != null)
				numValues = performanceInfo.getNumValues();
			notifyAll();	// Wake up our polling thread
		}
		// Listeners are notified outside the monitor. The zoom notification carries the maximum
		// zoom as its new value with -1 as old value, and reaches the controller's zoom listener,
		// which redraws.
		firePropertyChange(kNumberOfValuesPropertyName, oldPerformanceValuesSize, numValues);
		maxZoom = calculateMaxZoom();
		firePropertyChange(kZoomValuePropertyName, -1, maxZoom);
	}

	public synchronized int getNumValues()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0;
		return performanceStats.getNumValues();
	}
	
	
	public synchronized PerformanceValue [] getAllPerformanceValues()
	{
		// Needs both performanceInfo and performanceStats to be set, otherwise the result is empty.
		if (performanceInfo == null || performanceStats == null)
			return new PerformanceValue[0];
		return (performanceInfo.getPerformanceValues(0, performanceStats.getNumValues()));
	}
	
	/**
	 * Cuts a window of numPositions positions starting at startOffset, each position merging
	 * valuesPerPosition per-second values, and clamps and stores startOffset so the window ends at
	 * the last value. Example: minPositions 11, maxPositions 101 and zoom 1 give 10 × 30 = 300 >
	 * 100, so 3 values per position; with numPositions 22 the window is 66 values, and with only
	 * 50 values startOffset becomes 50 − 66 = −16, then 0.
	 */
	public synchronized PerformanceValue [] getPerformanceValues()
	{
		PerformanceValue [] returnValues = new PerformanceValue[numPositions];

		int valuesPerPosition = 1;
		int minShownPositions = minPositions - 1;
		int maxShownPositions = maxPositions - 1;
		int numZoomedShownPositions = minShownPositions *  (30 * zoomValue);
		// With zoom 0 the product is 0 and each position holds one value; when it is positive,
		// maxPositions must exceed 1, as maxShownPositions then divides.
		if (numZoomedShownPositions > maxShownPositions)
		{
			// Integer division truncates.  This should be ok as the last sum will just be smaller
			valuesPerPosition = numZoomedShownPositions / maxShownPositions;
		}
		if (performanceStats != null)
		{
			int numValues = performanceStats.getNumValues();
			if (startOffset + (numPositions * valuesPerPosition) > numValues)
				startOffset = numValues - (numPositions * valuesPerPosition);
			if (startOffset < 0)
				startOffset = 0;
			int endOffset = startOffset + (numPositions * valuesPerPosition);
			PerformanceValue [] performanceValues = performanceInfo.getPerformanceValues(startOffset, endOffset);

			// offset / valuesPerPosition picks the bucket: the first value in it is copied and
			// later ones merged in with updateFromValue; buckets past the values read stay null.
			for (int offset = 0; offset < performanceValues.length; offset++)
			{
				int zoomedOffset = offset/valuesPerPosition;
				if (returnValues[zoomedOffset] == null)
					returnValues[zoomedOffset] = new PerformanceValue(performanceValues[offset]);
				else
					returnValues[zoomedOffset].updateFromValue(performanceValues[offset]);
			}
		}
		return returnValues;
	}
	
	/**
	 * Returns performance values from startOffset to endOffset
	 * @param startOffset
	 * @param endOffset should be the last PerformanceValue to return PLUS ONE - e.g. to return all values, set this to the numberOfValues
	 * @return
	 */
	public synchronized PerformanceValue [] getPerformanceValues(int startOffset, int endOffset)
	{
		PerformanceValue [] returnValues;
		if (performanceInfo != null)
		{
			returnValues = performanceInfo.getPerformanceValues(startOffset, endOffset);
		}
		else
			returnValues = new PerformanceValue[0];
		
		return returnValues;
	}
	
	/**
	 * Returns (endOffset − startOffset) / secPerValue entries, each merging secPerValue per-second
	 * values, with null entries past the recorded values; secPerValue must be positive, since it
	 * divides. Example: offsets 0 to 100 at 30 s give 3 entries; with 70 values endOffset becomes
	 * 70 and entry 2 merges values 60 to 69, while with 50 values entry 2 is null because its
	 * start 60 lies past the 50 read.
	 */
	public synchronized PerformanceValue [] getPerformanceValues(int startOffset, int endOffset, int secPerValue)
	{
		if (startOffset < 0)
			throw new IllegalArgumentException("startOffset must be >= 0");
		if (endOffset < startOffset)
			throw new IllegalArgumentException("endOffset must be >= startOffset");
		PerformanceValue [] returnValues;
		if (performanceStats != null)
		{
			// Counted before endOffset is clamped, so the result length follows the request, not
			// the number of values recorded.
			int numReturnValues = (endOffset - startOffset)/secPerValue;
			if (numReturnValues < 0)
				throw new IllegalArgumentException("endOffset must be >= startOffset");
			if (endOffset > performanceStats.getNumValues())
				endOffset = performanceStats.getNumValues();
			
			if (secPerValue > 1)
			{
				returnValues = new PerformanceValue[numReturnValues];
				PerformanceValue[] secValues = performanceInfo.getPerformanceValues(startOffset, endOffset);
				for (int returnOffset = 0; returnOffset < returnValues.length; returnOffset++)
				{
					int curSecStartOffset = (returnOffset) * secPerValue;
					if (curSecStartOffset < secValues.length)
					{
						long startTime = secValues[curSecStartOffset].getStartTime();
						PerformanceValue curReturnValue = new PerformanceValue(startTime);
						for (int curSecOffset = 0; curSecOffset < secPerValue && secValues.length > curSecOffset + curSecStartOffset ; curSecOffset++)
						{
							curReturnValue.updateFromValue(secValues[curSecOffset+curSecStartOffset]);
						}
						returnValues[returnOffset] = curReturnValue;
					}
					else
					{
						// We're at the end of the value range, set the return value to null
						returnValues[returnOffset] = null;
					}
						
				}
			}
			else
			{
				// When endOffset was clamped this array is shorter than the requested count, and
				// the copy below pads it with nulls up to that count.
				returnValues = performanceInfo.getPerformanceValues(startOffset, endOffset);	// We'll take these as is
			}
			if (returnValues.length < numReturnValues)
			{
				returnValues = Arrays.copyOf(returnValues, numReturnValues);
			}
		}
		else
			returnValues = new PerformanceValue[0];
		return returnValues;
		
	}
	/**
	 * Like the other totals and rates below, refreshes the snapshot first and returns 0 when there
	 * is none yet.
	 */
	public double getMaxMBPS()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0.0;
		return performanceStats.getMaxMBPS();
	}
	public double getMaxFPS()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0.0;
		return performanceStats.getMaxFPS();
	}
	public double getMaxFSPS()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0.0;
		return performanceStats.getMaxFSPS();
	}
	
	public long getStartTime()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getStartTime();
	}
	
	public long getEndTime()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getEndTime();
	}
	
	public void setMinMaxPositions(int minPositions, int maxPositions)
	{
		this.minPositions = minPositions;
		this.maxPositions = maxPositions;
		calculateNumPositions();
	}

	private void calculateNumPositions() 
	{
		int oldNumPositions = numPositions;
		// Doubles the shown span for each zoom step, adds one more position, then keeps the count
		// between minPositions and maxPositions + 1. Example: minPositions 11, maxPositions 101
		// and zoom 2 give 10 × 4 + 1 + 1 = 42; zoom 3 gives 82.
		int newNumPositions = ((minPositions-1) * (1<<zoomValue))+1;
		newNumPositions++;
		if (newNumPositions < minPositions)
			newNumPositions = minPositions;
		if (newNumPositions > maxPositions+1)
			newNumPositions = (maxPositions+1);
		numPositions = newNumPositions;
		firePropertyChange(kNumPositionsPropertyName, oldNumPositions, numPositions);
	}

	/**
	 * numPositions is recomputed and announced before the zoom change, so listeners of either
	 * property read the new window size.
	 */
	public void setZoom(int zoomValue) 
	{
		int oldZoomValue = this.zoomValue;
		this.zoomValue = zoomValue;
		calculateNumPositions();
		firePropertyChange(kZoomValuePropertyName, oldZoomValue, zoomValue);
	}
	public int getZoomValue() {
		return zoomValue;
	}
	
	public int getMaxZoom()
	{
		return maxZoom;
	}

	/**
	 * Always returns 3, whatever values are recorded.
	 */
	private int calculateMaxZoom()
	{
		return 3;
	}
	
	/**
	 * Floor of the base-2 logarithm for a positive value: 8 gives 3, 9 gives 3, and 0 gives −1.
	 */
	private int log2(int value)
	{
		return (31 - Integer.numberOfLeadingZeros(value));
	}
	public int getNumPositions() {
		return numPositions;
	}
	
	/**
	 * Clamps so a window of numPositions values fits within the values recorded: with 100 values
	 * and 22 positions, 90 becomes 78, and with fewer values than positions the offset is 0. The
	 * event's old value is always −1.
	 */
	public void setStartOffset(int startOffset)
	{
		if (startOffset + numPositions > getNumValues())
			startOffset = getNumValues() - numPositions;
		if (startOffset<0)
			startOffset = 0;
		int oldStartOffset = this.startOffset;
		this.startOffset = startOffset;
		firePropertyChange(kStartOffsetPropertyName, -1, startOffset);
	}
	
	public int getStartOffset()
	{
		return startOffset;
	}
	
	public Date getTimeValueForOffset(int offset)
	{
		updatePerformanceStats();
		// Without a snapshot the current time is returned.
		if (performanceStats == null)
			return new Date();
		// Each offset step is one position, which holds as many one-second values as
		// getPerformanceValues puts in it. Example: minPositions 11, maxPositions 101, zoom 1
		// (3 values per position), offset 3 and startOffset 10 give 19 s after the start time.
		int valuesPerPosition = 1;
		int numZoomedShownPositions = (minPositions - 1) * (30 * zoomValue);
		if (numZoomedShownPositions > maxPositions - 1)
			valuesPerPosition = numZoomedShownPositions / (maxPositions - 1);
		offset *= valuesPerPosition;
		long returnTimeMS = (performanceStats.getStartTime() + 
				(((int)offset + startOffset) * 1000));
		return new Date(returnTimeMS);
	}

	public synchronized long getTotalBytesCopied()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getTotalBytesCopied();
	}

	public synchronized long getTotalBytesToBeCopied()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getTotalBytesToBeCopied();
	}

	public synchronized long getTotalFilesCopied()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getTotalFilesCopied();
	}

	/**
	 * The latest rate is the one in the snapshot's last value, or 0 when there is no snapshot or
	 * no last value.
	 */
	public synchronized double getLatestBPS()
	{
		updatePerformanceStats();
		if (performanceStats != null)
		{
			PerformanceValue lastValue = performanceStats.getLastValue();
			if (lastValue != null)
				return lastValue.getBytesCopiedPerSecond();
		}
		return 0.0;
	}

	public synchronized double getLatestFPS()
	{
		updatePerformanceStats();
		if (performanceStats != null)
		{
			PerformanceValue lastValue = performanceStats.getLastValue();
			if (lastValue != null)
				return lastValue.getFilesCopiedPerSecond();
		}
		return 0.0;
	}

	public synchronized double getLatestFSPS()
	{
		updatePerformanceStats();
		if (performanceStats != null)
		{
			PerformanceValue lastValue = performanceStats.getLastValue();
			if (lastValue != null)
				return lastValue.getFilesScannedPerSecond();
		}
		return 0.0;
	}
	
	public synchronized long getFilesScanned()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0L;
		return performanceStats.getFilesScanned();
	}
	
	public synchronized double getFSPS()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0.0;
		return performanceStats.getFSPS();
	}

	public synchronized double getFPS()
	{
		updatePerformanceStats();
		if (performanceStats == null)
			return 0.0;
		return performanceStats.getFPS();
	}
	
	/**
	 * Refetches when there is a reader and either no snapshot or the last fetch is over 250 ms
	 * old; two calls 100 ms apart after a fetch both use the cached snapshot. It takes no lock
	 * itself, so the monitor is held only when the calling getter is synchronized.
	 */
	private void updatePerformanceStats()
	{
		if (performanceInfo != null && 
				(performanceStats == null || (System.currentTimeMillis() - lastPerformanceStatsUpdate) > 250))
		{
			performanceStats = performanceInfo.getPerformanceStats();
			lastPerformanceStatsUpdate = System.currentTimeMillis();
		}
	}

	/**
	 * Does not refresh the snapshot; it reports from whatever the poll thread or another getter
	 * fetched last.
	 */
	public long getEstimatedTimeRemaining()
	{
		if (performanceStats != null)
			return performanceStats.getEstimatedTimeRemaining();
		return 0L;
	}
}
