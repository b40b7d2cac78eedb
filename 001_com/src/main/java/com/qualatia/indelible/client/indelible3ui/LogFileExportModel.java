/*
 * Copies every message of a tree log file into a text file on a background thread and reports
 * progress and completion as property changes. exportLogFile starts a thread that runs run, which
 * calls exportLogFileWork to pass each LoggingEvent through a log4j FileAppender. cancel, called
 * from another thread, aborts through the shared PauseAbort, which is checked before each message
 * is written. Listeners read the counters through the getters, and the done property is fired
 * however the export ends.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;
import com.qualatia.indelible.client.logging.LoggingRangeIterator;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.FileNotFoundException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogFileExportModel extends IndelibleChangeModel implements Runnable {

	public static final String kExportProgressPropertyName = "exportProgress";
	public static final String kExportDonePropertyName = "exportDone";
	
	private Thread exportThread;
	private IndelibleTreeLogFileIF logFile;
	private FilePath savePath;
	private PauseAbort aborter;
	/**
	 * Written by the export thread as it goes and read by listeners through getCurrentMessageNum.
	 */
	private long currentMessageNum;
	private long totalMessages;
	
	public LogFileExportModel(IndelibleTreeLogFileIF logFile, FilePath savePath)
	{
		aborter = new PauseAbort(Logger.getLogger(getClass()));
		this.logFile = logFile;
		this.savePath = savePath;
	}
	
	@Override
	public void run()
	{
		try
		{
			exportLogFileWork();
		} catch (FileNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (AbortedException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("User aborted log export"));
		}
		finally
		{
			// Fired from finally, so listeners hear of completion after success, a missing target
			// file or a user abort.
			firePropertyChange(kExportDonePropertyName, false, true);
		}
			
	}
	
	public void exportLogFile()
	{
		exportThread = new Thread(this, "Export log file");
		exportThread.start();
	}
	
	public void cancel()
	{
		aborter.abort(AbortReason.kUserInitiatedAbort);
	}
	
	private void exportLogFileWork() throws FileNotFoundException, AbortedException
	{
		FileAppender verboseAppender = new FileAppender();
		verboseAppender.setFile(savePath.toString());
		verboseAppender.setBufferedIO(true);
		verboseAppender.setBufferSize(8192);
		verboseAppender.setLayout(new PatternLayout("%d %-5p [%t]: %m%n"));
		verboseAppender.setEncoding(VendorProperties.getLogFileEncoding());
		// The DEBUG threshold lets events of every level through, so the copy is complete.
		verboseAppender.setThreshold(Level.DEBUG);	// We want everything
		verboseAppender.activateOptions();
		LoggingRangeIterator iterator = logFile.getCompleteLoggingRange();
		totalMessages = iterator.getNumMessages();
		currentMessageNum = 0;
		// Starting at 0 makes the first message always trigger a progress event.
		long lastEventTime = 0;
		while (iterator.hasNext())
		{
			// After cancel this throws AbortedException, which ends the loop with the remaining
			// messages unwritten.
			aborter.checkPauseAndAbort();
			LoggingEvent curEvent = iterator.next();
			verboseAppender.append(curEvent);
			currentMessageNum++;
			// Progress is reported at most about four times a second: 10,000 messages written
			// within one second give about 5 events, not 10,000. The final count may never be
			// reported this way, so listeners should also rely on the done event.
			if (System.currentTimeMillis() - lastEventTime > 250)
			{
				firePropertyChange(kExportProgressPropertyName, Long.valueOf(currentMessageNum - 1), Long.valueOf(currentMessageNum));
				lastEventTime = System.currentTimeMillis();
			}
		}
		verboseAppender.close();
	}
	
	public long getCurrentMessageNum()
	{
		return currentMessageNum;
	}
	
	public long getTotalMessageNum()
	{
		return totalMessages;
	}
	
	public String getSavePath()
	{
		return savePath.toString();
	}
}
