/*
 * Tracks backup progress for a dashboard view, taking log messages and executor status changes and
 * republishing them as property change events. It holds the file being copied, its byte counts and
 * the position in the operation queue. Performance figures come from the performance graph model,
 * whose "numPerformanceValues" and "maxZoom" events are fired again under this model's own names.
 * While copying, a daemon timer clears the current file once its copy has finished and progress
 * has been quiet for over two seconds. Queue reads go through the FileOperationQueue, and an
 * IOException there is logged and turned into 0 or null.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutorStatusMonitor;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.BackupFileProgress;
import com.qualatia.indelible.client.logging.CompareProgress;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BackupDashboardModel extends IndelibleChangeModel implements LogMessageTarget, ExecutorStatusMonitor
{
    public static final String kNumberOfValuesPropertyName = "numberOfValues";
	public static final String kMaxZoomValuePropertyName = "maxZoom";
	public static final String kCurrentProcessingFilePathPropertyName = "currentProcessingFilePath";
	public static final String kCopyingPropertyName = "copying";
	public static final String kScanningPropertyName = "scanning";
	public static final String kCurrentQueuePositionPropertyName = "currentQueuePosition";
	public static final String kCurrentFileBytesCopiedPropertyname = "currentFileBytesCopied";
    private BackupPerformanceGraphModel performanceGraphModel;
    private FileOperationQueue operationQueue;
    /**
     * File named by the last progress message; null before the first one and after the hiatus
     * check clears it.
     */
    private FilePath currentProcessingFilePath;
    private boolean copying = false, scanning = false;
    /**
     * Queue offset read back from the operation queue after each log message; set to 0 without an
     * event when a new queue is installed.
     */
    private long currentQueuePosition;
    private long currentFileTotalBytes, currentFileBytesCopied;
    /**
     * True when the last progress message reported as many bytes copied as the file's length,
     * meaning that file is done; read by the hiatus check.
     */
    private boolean noFilesCopying;
    /**
     * Wall-clock milliseconds of the last BackupFileProgress message, which the hiatus check
     * compares against.
     */
    private long lastUpdateTime;
    /**
     * After each status update this is non-null only while copying, so at most one timer runs at a
     * time.
     */
    private Timer fileClearTimer;
    
    /**
     * The relays let listeners on this model see graph changes as numberOfValues and maxZoom
     * without registering on the graph model.
     */
    public BackupDashboardModel()
	{
		performanceGraphModel = new BackupPerformanceGraphModel();
		performanceGraphModel.addPropertyChangeListener("numPerformanceValues", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						firePropertyChange(kNumberOfValuesPropertyName, evt.getOldValue(), evt.getNewValue());
					}});
		performanceGraphModel.addPropertyChangeListener("maxZoom",
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						firePropertyChange(kMaxZoomValuePropertyName, evt.getOldValue(), evt.getNewValue());
					}});
	}

	public FileOperationQueue getOperationQueue() {
		return operationQueue;
	}

	/**
	 * The new position is not announced here; the next log message reads the queue and fires the
	 * position event.
	 */
	public void setOperationQueue(FileOperationQueue operationQueue) 
	{
		this.operationQueue = operationQueue;
		this.currentQueuePosition = 0;
	}

	@Override
	public void updateFromMessage(LogMessage logMessage)
	{
		if (logMessage instanceof BackupFileProgress)
		{
			BackupFileProgress progressMessage = (BackupFileProgress)logMessage;
			progressMessage.getLogMessageTime();
			FilePath filePath = progressMessage.getFilePath();
			// equals is called on the message's path, so a null current path always counts as a
			// change and fires the event.
			if (filePath.equals(currentProcessingFilePath) == false)
			{
				FilePath oldPath = currentProcessingFilePath;
				this.currentProcessingFilePath = filePath;
				firePropertyChange(kCurrentProcessingFilePathPropertyName, oldPath, currentProcessingFilePath);
			}
			currentFileTotalBytes = progressMessage.getLength();
			long oldCurrentFileBytesCopied = currentFileBytesCopied;
			currentFileBytesCopied = progressMessage.getBytesCopied();
			this.firePropertyChange(kCurrentFileBytesCopiedPropertyname, oldCurrentFileBytesCopied, currentFileBytesCopied);
			lastUpdateTime = System.currentTimeMillis();
			// Example: length 1000 with 400 copied marks the file in progress; 1000 of 1000, or a
			// zero-length file, marks it finished.
			if (currentFileTotalBytes <= currentFileBytesCopied)
				noFilesCopying = true;
			else
				noFilesCopying = false;
		}
		if (logMessage instanceof CompareProgress)
		{
		}
		if (logMessage instanceof BackupCompletedSuccessfullyMessage)
		{
		}
		if (logMessage instanceof BackupCompletedWithErrorsMessage)
		{
		}
		// This runs for every message type, not only file progress, so the queue position moves
		// forward on any message.
		try
		{
			if (operationQueue != null)
			{
				long oldQueuePosition = currentQueuePosition;
				currentQueuePosition = operationQueue.getCurQueueOffset();
				firePropertyChange(kCurrentQueuePositionPropertyName, oldQueuePosition, currentQueuePosition);
			}
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public FilePath getCurrentProcessingFilePath() 
	{
		return currentProcessingFilePath;
	}
	
	public BackupPerformanceGraphModel getPerformanceGraphModel() 
	{
		return performanceGraphModel;
	}

	public int getNumValues() 
	{
		return performanceGraphModel.getNumValues();
	}

	public void reset(PerformanceInfoReaderIF performanceInfo) 
	{
		performanceGraphModel.reset(performanceInfo);
	}

	public long getStartTime() 
	{
		return performanceGraphModel.getStartTime();
	}

	public long getEndTime() 
	{
		return performanceGraphModel.getEndTime();
	}

	/**
	 * A start time of 0 means no time is recorded yet and gives null rather than a Date at the
	 * epoch.
	 */
	public Date getStartDate()
	{
		if (getStartTime() == 0)
			return null;
		return new Date(getStartTime());
	}
	
	public Date getEndDate()
	{
		if (getEndTime() == 0)
			return null;
		return new Date(getEndTime());
	}
	
	public long getTotalBytesCopied() 
	{
		return performanceGraphModel.getTotalBytesCopied();
	}

	/**
	 * The queue offset serves as the processed count; 0 when no queue is set or the read fails.
	 */
	public long getTotalFilesProcessed()
	{
		if (operationQueue != null)
		{
			try
			{
				return operationQueue.getCurQueueOffset();
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return 0;
	}
	
	/**
	 * Elapsed time is cut to whole seconds: 10,000,000 bytes over 4,500 ms divides by 4 to give
	 * 2,500,000, and under one second gives 0.
	 */
	public double getBPS() 
	{
		long elapsedTime = (getEndTime() - getStartTime()) / 1000L;
		if (elapsedTime > 0)
			return (double)getTotalBytesCopied() / (double)elapsedTime;
		return 0.0;
	}

	public double getFPS() 
	{
		return performanceGraphModel.getFPS();
	}

	public double getFSPS() 
	{
		return performanceGraphModel.getFSPS();
	}

	public int getNumPositions() 
	{
		return performanceGraphModel.getNumPositions();
	}

	public double getLatestBPS() 
	{
		return performanceGraphModel.getLatestBPS();
	}

	public double getLatestFPS() 
	{
		return performanceGraphModel.getLatestFPS();
	}

	public double getLatestFSPS() 
	{
		return performanceGraphModel.getLatestFSPS();
	}

	public int getMaxZoom() 
	{
		return performanceGraphModel.getMaxZoom();
	}

	public void setZoom(int zoomValue) 
	{
		performanceGraphModel.setZoom(zoomValue);
	}

	public long getFilesScanned() 
	{
		return performanceGraphModel.getFilesScanned();
	}

	/**
	 * index counts forward from the current position, so 0 is the current item and 1 the next.
	 * Only files read the "totalLength" property; directories and absent values give 0. Returns
	 * null with no queue, no item at that offset, or an IOException.
	 */
	public UnprocessedFileInfo getUnprocessedFileInfo(long index)
	{
		UnprocessedFileInfo returnPath = null;
		try
		{
			if (operationQueue != null)
			{
				BackupItem fileInfoItem = operationQueue.getItemAtQueueOffset(index + getCurrentQueuePosition());
				if (fileInfoItem != null)
				{
					Long totalLength = 0L;
					if (fileInfoItem.isFile())
					{
						totalLength = (Long) fileInfoItem.getProperty("totalLength");
						if (totalLength == null)
							totalLength = 0L;
					}
					returnPath = new UnprocessedFileInfo(index + currentQueuePosition, fileInfoItem.getFilePath(), totalLength);
				}
			}
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return returnPath;
	}

	/**
	 * index counts backward from the current position and is clamped at 0, so indices past the
	 * start all give the first item. With no queue, a ProcessedFileInfo with a null path is still
	 * returned. An IOException whose message contains "Not open" is not logged, and the result is
	 * null.
	 */
	public ProcessedFileInfo getProcessedFileInfo(long index)
	{
		ProcessedFileInfo returnInfo = null;
		try
		{
			FilePath returnPath = null;
			long retrieveIndex = getCurrentQueuePosition() - index;
			if (retrieveIndex < 0)
				retrieveIndex = 0;
			if (operationQueue != null)
			{
				BackupItem fileInfoItem = operationQueue.getItemAtQueueOffset(retrieveIndex);
				if (fileInfoItem != null)
					returnPath = fileInfoItem.getFilePath();
			}
			returnInfo = new ProcessedFileInfo(retrieveIndex, returnPath);
		} catch (IOException e)
		{
			if (e.getMessage() == null || e.getMessage().contains("Not open") == false)
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return returnInfo;
	}

	/**
	 * Example: 500 items queued with the position at 120 gives 380; 0 when no queue is set.
	 */
	public long getNumUnprocessedFiles()
	{
		long numUnprocessedFiles = 0;
		if (operationQueue != null)
		{
			numUnprocessedFiles = getTotalFilesToProcess() - getCurrentQueuePosition();
		}
		return numUnprocessedFiles;
	}

	public long getTotalFilesToProcess() 
	{
		try
		{
			if (operationQueue == null)
				return 0;
			return operationQueue.getTotalItemsInQueue();
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return 0;
	}
	
	public long getTotalBytesToProcess() 
	{
		return performanceGraphModel.getTotalBytesToBeCopied();
	}

	public long getCurrentQueuePosition() 
	{
		return currentQueuePosition;
	}

	/**
	 * Scanning holds for kBackupScanning and kBackupCopyingAndScanning. Copying holds for every
	 * status except kBackupScanning and kIdle. The scanning event fires before the copying event.
	 */
	@Override
	public void setExecutorStatus(EngineStatus newExecutorStatus) 
	{
		boolean wasCopying = copying;
		boolean wasScanning = scanning;
		if (newExecutorStatus == EngineStatus.kBackupScanning || newExecutorStatus == EngineStatus.kBackupCopyingAndScanning)
			scanning = true;
		else
			scanning = false;
		if (newExecutorStatus == EngineStatus.kBackupScanning || newExecutorStatus == EngineStatus.kIdle)
			copying = false;
		else
		{
			copying = true;
			if (newExecutorStatus == EngineStatus.kBackupCopyingAndScanning)
			{
			}
		}
		if (copying && fileClearTimer == null)
		{
			// The daemon timer does not keep the JVM alive; the first check runs after 3 s and
			// then every 3 s.
			fileClearTimer = new Timer(true);
			fileClearTimer.schedule(new TimerTask()
			{
				
				@Override
				public void run() 
				{
					checkForFileCopyingHiatus();					
				}
			}, 3000L, 3000L);
		}
		if (copying == false && fileClearTimer != null)
		{
			fileClearTimer.cancel();
			fileClearTimer = null;
		}
		firePropertyChange(kScanningPropertyName, wasScanning, scanning);
		firePropertyChange(kCopyingPropertyName, wasCopying, copying);
	}


	public boolean isCopying() {
		return copying;
	}

	public boolean isScanning() {
		return scanning;
	}

	public long getCurrentFileTotalBytes() {
		return currentFileTotalBytes;
	}

	public long getCurrentFileBytesCopied() {
		return currentFileBytesCopied;
	}

	public long getEstimatedTimeRemaining() 
	{
		return performanceGraphModel.getEstimatedTimeRemaining();
	}

    /**
     * Runs on the timer thread. Because the 2 s threshold is under the 3 s period, a finished file
     * is cleared between about 2 and 5 s after its last progress message. The event fires before
     * the field is nulled, so a listener calling getCurrentProcessingFilePath during it still sees
     * the old path.
     */
    void checkForFileCopyingHiatus()
    {
        // Clear the current file once copying has finished and no progress has arrived for a while
        long nowTime = System.currentTimeMillis();
        long timeSinceLastUpdate = nowTime - lastUpdateTime;
        if (noFilesCopying && timeSinceLastUpdate > 2000 && currentProcessingFilePath != null)
        {
        	FilePath oldPath = currentProcessingFilePath;
        	firePropertyChange(kCurrentProcessingFilePathPropertyName, oldPath, null);
        	currentProcessingFilePath = null;
        }
    }
}
