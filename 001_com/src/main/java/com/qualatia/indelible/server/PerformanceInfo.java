/*
 * Records the progress of a scan-then-copy job as a list of one-second PerformanceValue buckets
 * counted from the first message time. Scan and copy progress calls each measure the span since
 * their own previous message. They pad the list with empty buckets up to where that span begins,
 * then spread the new file and byte counts over the buckets the span covers, in proportion to the
 * time spent in each, updating peak rates as they go. A one-second timer pads the list while no
 * messages arrive, and every update wakes threads blocked in waitForUpdate, which return a
 * PerformanceStats snapshot.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.PerformanceInfoID;
import com.qualatia.util.CompletionEstimator;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Update methods lock this object and then the bucket list, in that order; timedUpdate and the
 * list readers lock only the list.
 */
public class PerformanceInfo extends SimpleIndelibleObject implements PerformanceInfoReaderIF
{
	private static final long serialVersionUID = 2333298361236717441L;

	public static void initMapping()
	{
		// Registers with ObjectIDFactory that PerformanceInfo objects are identified by
		// PerformanceInfoID.
		ObjectIDFactory.addMapping(PerformanceInfo.class, PerformanceInfoID.class);
	}

	/**
	 * Bucket i covers firstTime + 1000 * i up to one second later; shown code only appends, so an
	 * index stays tied to the same second.
	 */
	private ArrayList<PerformanceValue>performanceValues;
	/**
	 * All three are -1 until set; lastMessageTime marks the previous copy message and
	 * lastScanMessageTime the previous scan message, so the two kinds of update each measure their
	 * own span.
	 */
	private long firstTime, lastMessageTime, lastScanMessageTime;
	private FilePath lastFile;
	private long lastScannedFileNum;
	private long totalBytesToBeCopied, totalFilesToBeCopied, totalBytesCopied, totalFilesCopied, totalFilesScanned;
	private double maxMBPS, maxFPS, maxFSPS;
	private long lastScanUpdate;
	private long firstCopyUpdate;
	/**
	 * Highest bucket index reached by a scan update.
	 */
	private int lastScanUpdateOffset;
	private ExecutionPlanStatusID executionPlanStatusID;
	private Timer updateTimer;
	/**
	 * Only stamped onto empty padding buckets made by addIntermediateValues.
	 */
	private boolean paused;
	private boolean scanning, copying;
	private CompletionEstimator completionEstimator;
	/**
	 * Milliseconds, or -1 while no estimate is available.
	 */
	private long estimatedTimeRemaining;

	public PerformanceInfo(PerformanceInfoID oid, ExecutionPlanStatusID executionPlanStatusID)
	{
		performanceValues = new ArrayList<PerformanceValue>();
		firstTime = lastMessageTime = lastScanMessageTime = -1;
		totalBytesToBeCopied = totalFilesToBeCopied = totalBytesCopied = totalFilesCopied = totalFilesScanned = 0;
		maxMBPS = maxFPS = maxFSPS = 0;
		lastScanUpdate = 0;
		firstCopyUpdate = -1;
		lastScanUpdateOffset = 0;
		lastScannedFileNum = 0;
		this.oid = oid;
		this.executionPlanStatusID = executionPlanStatusID;
		scanning = true;
		copying = false;
		completionEstimator = null;
		estimatedTimeRemaining = -1;
		logger = Logger.getLogger(getClass());
	}
	
	/**
	 * The timer first fires after one second and then every second; timedUpdate does nothing until
	 * firstTime is set by a message or by setFirstTime.
	 */
	public synchronized void startUpdating()
	{
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new TimerTask(){
			public void run() {
				timedUpdate();
			}}, 1000, 1000);
	}
	
	public synchronized void stopUpdating()
	{
		// Needs a prior startUpdating, since updateTimer is only assigned there.
		updateTimer.cancel();
	}
	/**
	 * Update without any changes, see if we need to add some entries
	 */
	public void timedUpdate()
	{	
		long messageTime = System.currentTimeMillis();
		if (firstTime < 0)
			return;
		synchronized(performanceValues)
		{
			long startTimeOffset = lastMessageTime - firstTime;
			if (startTimeOffset < 0)
				startTimeOffset = 0;
			long endTimeOffset = messageTime - firstTime;
			if (endTimeOffset < 0)
				endTimeOffset = 0;
			// Pads with empty buckets up to the one holding the previous message time; the current
			// time then becomes the start of the next copy span, so the next copy message spreads
			// its counts only from here.
			int curStartIndex = computeOffset(startTimeOffset);
			addIntermediateValues(curStartIndex);

			lastMessageTime = messageTime;
		}
		updateNotify();
	}
	
	public void setFirstTime(long firstTime)
	{
		// Also sets the copy-span start, so the first copy message measures from this time.
		this.firstTime = firstTime;
		lastMessageTime = firstTime;
	}

	public void fileCopyProgressUpdate(long messageTime, FilePath filePath, long bytesThisMessage,
			int filesThisMessage, long totalBytesCopied, long totalFilesCopied)
	{
		synchronized(this)
		{
			// The first message of either kind fixes time zero for bucket indexes; firstCopyUpdate
			// separately marks the start used by getFPS.
			if (firstTime < 0)
				firstTime = messageTime;
			if (firstCopyUpdate < 0)
				firstCopyUpdate = messageTime;
			if (lastMessageTime < 0)
				lastMessageTime = firstTime;
			
			synchronized(performanceValues)
			{
				long startTimeOffset = lastMessageTime - firstTime;
				if (startTimeOffset < 0)
					startTimeOffset = 0;
				long endTimeOffset = messageTime - firstTime;
				if (endTimeOffset < 0)
					endTimeOffset = 0;


				long curTotalTime = endTimeOffset - startTimeOffset;
				if (curTotalTime < 0)
					curTotalTime = 0;
				
				this.totalBytesCopied = totalBytesCopied;
				this.totalFilesCopied = totalFilesCopied;

				int curStartIndex = computeOffset(startTimeOffset);
				int curEndIndex = computeOffset(endTimeOffset);
				// A span inside one second still updates one bucket, and that bucket gets the
				// whole count.
				if (curEndIndex == curStartIndex)
					curEndIndex++;
				long newValueTime = lastMessageTime;

				boolean addScanned = false;
				boolean addCopied = true;
				long filesScannedThisUpdate = 0;
				// Padding up to curStartIndex first means addNewValues only ever appends when it
				// needs a new bucket.
				addIntermediateValues(curStartIndex);
				newValueTime = addNewValues(messageTime,
						filesScannedThisUpdate, curTotalTime, curStartIndex,
						curEndIndex, newValueTime, addScanned, addCopied,
						bytesThisMessage, filesThisMessage, filePath);

				// Set only after addNewValues, which reads the old value to clip the first
				// bucket's start.
				lastMessageTime = messageTime;
				if (!scanning)
				{
					// These are fractions from 0 to 1, so the test below needs more than 10% done
					// of both files and bytes.
					double percentageFilesCopied = totalFilesToBeCopied > 0 ? (double)totalFilesCopied / (double)(totalFilesToBeCopied):100.0;
					double percentageDataCopied = totalBytesToBeCopied > 0 ? (double)totalBytesCopied / (double)(totalBytesToBeCopied):100.0;
					if (percentageFilesCopied > .1 && percentageDataCopied > .1)
					{
						// Remaining time scales elapsed time by the undone share: 25% done after
						// 60000 ms gives 0.75 * (60000 / 0.25) = 180000 ms; the larger of the file
						// and byte estimates is kept.
						long fileCopyEstimatedTime = (long) ((1.0-percentageFilesCopied) * ((lastMessageTime - firstTime) / percentageFilesCopied));
						long dataCopyEstimatedTime = (long) ((1.0-percentageDataCopied) * ((lastMessageTime - firstTime) / percentageDataCopied));
						estimatedTimeRemaining = Math.max(fileCopyEstimatedTime, dataCopyEstimatedTime);
					}
					else
						estimatedTimeRemaining = -1;
				}
				else
					estimatedTimeRemaining = -1;
			}
		}
		updateNotify();
	}

	/**
	 * Appends empty one-second buckets starting at firstTime + 1000 * index until the list holds
	 * curStartIndex entries: with firstTime 10000, an empty list and curStartIndex 2, it adds
	 * buckets starting at 10000 and 11000.
	 */
	private void addIntermediateValues(int curStartIndex) 
	{
		synchronized(performanceValues)
		{
			while (performanceValues.size() < curStartIndex)
			{
				long valueTime = firstTime + 1000 * performanceValues.size();
				PerformanceValue addValue = createValue(valueTime);
				addValue.setEndTime(valueTime + 1000);
				addValue.setPaused(paused);
				performanceValues.add(addValue);
			}
		}
	}

	/**
	 * Flags the bucket with the phases active when it is created, not with the kind of message
	 * that creates it.
	 */
	private PerformanceValue createValue(long valueTime) {
		PerformanceValue addValue = new PerformanceValue(valueTime);
		if (scanning)
			addValue.setHasScannedFiles(true);
		if (copying)
			addValue.setHasCopiedFiles(true);
		return addValue;
	}
	
	public void fileScanProgressUpdate(long messageTime, long totalFilesScanned, long filesSelected, long bytesSelected)
	{
		synchronized(this)
		{
			// The caller sends a running total, so the count for this message is the difference
			// from the previous total.
			long filesScannedThisUpdate = totalFilesScanned - lastScannedFileNum;
			totalFilesToBeCopied = filesSelected;
			totalBytesToBeCopied = bytesSelected;
			lastScannedFileNum = totalFilesScanned;

			if (firstTime < 0)
				firstTime = messageTime;
			if (messageTime > lastScanUpdate)
				lastScanUpdate = messageTime;
			// Scan spans are measured from the previous scan message, independently of copy
			// messages.
			if (lastScanMessageTime < 0)
				lastScanMessageTime = firstTime;

			synchronized(performanceValues)
			{
				long startTimeOffset = lastScanMessageTime - firstTime;
				long endTimeOffset = messageTime - firstTime;
				long curTotalTime = endTimeOffset - startTimeOffset;
				if (curTotalTime < 0)
					curTotalTime = 0;
				
				this.totalFilesScanned = totalFilesScanned;

				int curStartIndex = computeOffset(startTimeOffset);
				int curEndIndex = computeOffset(endTimeOffset);
				if (curEndIndex == curStartIndex)
					curEndIndex++;
				long newValueTime = lastScanMessageTime;

				boolean addScanned = true;
				boolean addCopied = false;
				long bytesThisMessage = 0;
				int filesThisMessage = 0;
				FilePath filePath = null;
				addIntermediateValues(curStartIndex);
				newValueTime = addNewValues(
						messageTime, 
						filesScannedThisUpdate, 
						curTotalTime,
						curStartIndex, 
						curEndIndex, 
						newValueTime, 
						addScanned, 
						addCopied,
						bytesThisMessage, 
						filesThisMessage, 
						filePath);
				// The loop stops before curEndIndex, so curEndIndex - 1 is the last bucket this
				// scan touched.
				if (curEndIndex - 1 > lastScanUpdateOffset)
				{
					lastScanUpdateOffset = curEndIndex - 1;
				}
				if (lastScanUpdateOffset > performanceValues.size())
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Out of range"));

				// Set only after addNewValues, which reads the old value to clip the first
				// bucket's start.
				lastScanMessageTime = messageTime;
			}
		}
		updateNotify();
	}

	/**
	 * Spreads one message over buckets curStartIndex up to curEndIndex, exclusive, and returns
	 * newValueTime advanced one second per bucket.
	 */
	private long addNewValues(long messageTime, long filesScannedThisUpdate,
			long curTotalTime, int curStartIndex, int curEndIndex,
			long newValueTime, boolean addScanned, boolean addCopied,
			long bytesThisMessage, int filesThisMessage, FilePath filePath) {
		synchronized(performanceValues)
		{
			for (int curIndex = curStartIndex; curIndex < curEndIndex; curIndex++)
			{
				PerformanceValue updateValue;
				if (curIndex < performanceValues.size())
				{
					updateValue =  performanceValues.get(curIndex);
					if (logger.isDebugEnabled())
						logger.debug("Updating value at " + curIndex + " @ "+newValueTime + " : " + updateValue);
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug("Creating new value at "+curIndex +" @ " + newValueTime);
					updateValue = createValue(newValueTime);

					// curIndex equals the list size here after padding, so this add appends.
					performanceValues.add(curIndex, updateValue);
				}

				long thisStartTime = updateValue.getStartTime();
				// Clips the bucket start to the previous message of the same kind, so only the
				// part of the bucket inside this span counts.
				long prevMessageTime = addScanned ? lastScanMessageTime : lastMessageTime;
				if (thisStartTime < prevMessageTime)
					thisStartTime = prevMessageTime;
				long thisEndTime = firstTime + (curIndex + 1) * 1000;
				if (messageTime < thisEndTime)
					thisEndTime = messageTime;
				long thisElapsedTime = thisEndTime - thisStartTime;
				double progressPercentage = 1.0;
				// Example: previous message at offset 500 ms and this one at 2300 ms gives a total
				// of 1800; bucket 0 runs from 500 to 1000 and so gets 500 / 1800, about 28%, of
				// the counts.
				if (curEndIndex - curStartIndex > 1)
				{
					if (curTotalTime > thisElapsedTime)
					{

						progressPercentage = (double)thisElapsedTime / (double)curTotalTime;
					}
				}
				if (addScanned)
				{
					// The cast truncates, so each bucket's share is rounded down to whole files.
					int fileScannedThisUpdate = (int) (filesScannedThisUpdate * progressPercentage);
					updateValue.fileScanUpdate(thisEndTime, fileScannedThisUpdate);
					double fsps = updateValue.getFilesScannedPerSecond();
					if (fsps > maxFSPS)
						maxFSPS = fsps;
				}
				if (addCopied)
				{
					long bytesThisUpdate = (long) (bytesThisMessage * progressPercentage);

					if (logger.isDebugEnabled())
						logger.debug("bytesThisMessage = " +bytesThisMessage + " bytesThisUpdate = " + bytesThisUpdate + " progressPercentage = "+progressPercentage);
					updateValue.fileCopyUpdate(thisEndTime, bytesThisUpdate, filePath, filesThisMessage);
					double mbps = updateValue.getMegabytesCopiedPerSecond();
					if (mbps > maxMBPS)
						maxMBPS = mbps;
					double fps = updateValue.getFilesCopiedPerSecond();
					if (fps > maxFPS)
						maxFPS = fps;
				}
				// Buckets created by this loop start one second apart, counted from the previous
				// message time.
				newValueTime += 1000;
			}
		}
		return newValueTime;
	}

	private int computeOffset(long timeOffset) 
	{
		// Offset 2500 ms falls in bucket 2; negative results clamp to 0.
		int curStartIndex = (int) (timeOffset / 1000);
		if (curStartIndex < 0)
			curStartIndex = 0;
		return curStartIndex;
	}

	/**
	 * notifyAll needs this monitor; callers invoke it after releasing the list lock.
	 */
	private synchronized void updateNotify()
	{
		notifyAll();
	}
	
	public synchronized PerformanceStats waitForUpdate(long waitTimeMS)
	{
		try
		{
			// Returns on notify, on timeout or spuriously; an interrupt is logged and not
			// rethrown, and a snapshot is returned in every case.
			wait(waitTimeMS);
		} catch (InterruptedException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return getPerformanceStats();
	}
	
	public int getNumValues()
	{
		synchronized(performanceValues)
		{
			return performanceValues.size();
		}
	}

	public PerformanceValue[] getPerformanceValues(int startOffset,
			int endOffset) 
	{
		synchronized(performanceValues)
		{
			// Returns entries startOffset up to endOffset, exclusive, with endOffset clamped to
			// the size: with 5 entries, (3, 10) gives entries 3 and 4. A negative start, a start
			// past the last entry, or an end before the start gives an empty array.
			if (startOffset < 0 || endOffset < startOffset 
				|| startOffset > (performanceValues.size() - 1))
				return new PerformanceValue[0];
			if (endOffset > performanceValues.size())
				endOffset = performanceValues.size();
			PerformanceValue[] returnValues = new PerformanceValue[ endOffset - startOffset];
			for (int curOffset = startOffset; curOffset < endOffset; curOffset++)
				returnValues[curOffset - startOffset] = performanceValues.get(curOffset);
			return returnValues;
		}
	}

	public PerformanceValue getLastValue()
	{
		synchronized(performanceValues)
		{
			// Null when nothing has been recorded yet.
			if (performanceValues.size() == 0)
				return null;
			return performanceValues.get(performanceValues.size() - 1);
		}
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
		// firstTime is -1 until set, which is reported as 0.
		if (firstTime > 0)
			return firstTime;
		return 0;
	}

	public long getEndTime()
	{
		// Latest of the copy and scan message times.
		if (lastMessageTime > 0 || lastScanMessageTime > 0)
			return Math.max(lastMessageTime, lastScanMessageTime);
		return 0;
	}

	public ExecutionPlanStatusID getExecutionPlanStatusID()
	{
		return executionPlanStatusID;
	}

	public long getTotalBytesCopied() 
	{
		return totalBytesCopied;
	}

	public long getTotalFilesCopied() 
	{
		return totalFilesCopied;
	}

	public long getFilesScanned()
	{
		return totalFilesScanned;
	}
	
	public double getFSPS()
	{
		// Whole seconds by integer division, so under one second gives 0: 5000 files over 10500 ms
		// counts as 10 s, giving 500 per second.
		long elapsedTime = (lastScanUpdate - firstTime) / 1000;
		if (elapsedTime > 0)
		{
			return ((double)getFilesScanned()) / (double)elapsedTime;
		}
		return (double)0;
	}

	public double getFPS()
	{
		// Measured from the first copy message rather than from firstTime, so time spent scanning
		// before copying is excluded.
		long elapsedTime = (lastMessageTime - firstCopyUpdate) / 1000;
		if (elapsedTime > 0)
			return ((double)getTotalFilesCopied()) / (double)elapsedTime;
		return (double)0;
	}

	public void setPaused(boolean paused) 
	{
		this.paused = paused;
	}

	@Override
	public PerformanceStats getPerformanceStats() 
	{
		// The getters run one by one without holding either lock, so the values can come from
		// different moments.
		return new PerformanceStats(getNumValues(), getMaxMBPS(), getMaxFPS(), 
				getMaxFSPS(), getStartTime(), getEndTime(),
				getTotalBytesToBeCopied(), getTotalBytesCopied(), getTotalFilesToBeCopied(), 
				getTotalFilesCopied(), getFilesScanned(), getFSPS(), getFPS(), getLastValue(),
				getEstimatedTimeRemaining());
	}

	public boolean isScanning() 
	{
		return scanning;
	}

	public void setScanning(boolean scanning) 
	{
		this.scanning = scanning;
		// Ending the scan fixes the totals, so the estimator is checked against what remains.
		if (!scanning)
			checkAndCreateNewCompletionEstimator();
	}

	public boolean isCopying() 
	{
		return copying;
	}

	public void setCopying(boolean copying) 
	{
		// Runs before copying is set.
		if (copying && !scanning)
			checkAndCreateNewCompletionEstimator();
		this.copying = copying;
	}

	public long getTotalBytesToBeCopied() 
	{
		return totalBytesToBeCopied;
	}

	public void setTotalBytesToBeCopied(long totalBytesToBeCopied) 
	{
		this.totalBytesToBeCopied = totalBytesToBeCopied;
		checkAndCreateNewCompletionEstimator();
	}

	public long getTotalFilesToBeCopied() 
	{
		return totalFilesToBeCopied;
	}

	public void setTotalFilesToBeCopied(long totalFilesToBeCopied) 
	{
		this.totalFilesToBeCopied = totalFilesToBeCopied;
		checkAndCreateNewCompletionEstimator();
	}

	public long getEstimatedTimeRemaining() {
		return estimatedTimeRemaining;
	}

	/**
	 * Replaces the estimator only when remaining files (index 0) or bytes (index 1), clamped at
	 * zero, differ from its totals, so repeated calls with unchanged counts keep the same
	 * instance.
	 */
	private void checkAndCreateNewCompletionEstimator() {
		long filesRemaining = totalFilesToBeCopied - totalFilesCopied;
		if (filesRemaining < 0)
			filesRemaining = 0;
		long bytesRemaining = totalBytesToBeCopied - totalBytesCopied;
		if (bytesRemaining < 0)
			bytesRemaining = 0;
		if (completionEstimator == null || filesRemaining != completionEstimator.getTotalItems()[0] || bytesRemaining != completionEstimator.getTotalItems()[1])
		{
			completionEstimator = new CompletionEstimator(new long[]{filesRemaining, bytesRemaining});
		}
	}
}
