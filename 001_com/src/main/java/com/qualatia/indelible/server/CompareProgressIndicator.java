/*
 * Reports progress while files are compared. Callers set the current file with setProgressFile,
 * call updateCompareProgress during a file and fileCompareCompleted after each one, then
 * compareCompleted at the end. Every status message goes to both the scanning logger and the
 * global control object, limited by one shared timestamp. Performance info, if given, receives
 * every per-file update without that limit.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.CompareLoggerPhases;
import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.logging.CompareProgress;
import com.qualatia.indelible.client.logging.IndelibleLogAppender;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.IndelibleTreeLogAppender;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.msgpack.IntegerMsgPackSerializer;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Sends compare progress to the scanning logger and the control object, at most once per 250 ms
 * and once more with the final counts, and keeps the running file counts.
 */
public class CompareProgressIndicator 
{
	private FilePath progressFile;
	private long shortestLength;
	private Date startDate;
	/**
	 * Time in milliseconds of the last message sent. Starting at 0 lets the first call through,
	 * since the current time minus 0 is far above 250.
	 */
	private long lastScanUpdateMessageSent = 0;
	/**
	 * These totals are supplied by the caller through fileCompareCompleted, not counted here.
	 */
	private long filesDifferent = 0;
	private long filesCompared = 0;
	protected InventoryManager fileStatusInventoryMgr;
	protected IndelibleLogAppender appender;
	protected IndelibleTreeLogFile itlf;
	protected ControlImplBase cib;
	protected PerformanceInfo performanceInfo;
	public static final String kCompareStatusPropertyName = "compareStatus";
	private IndelibleLogger scanningLogger;
	
	public CompareProgressIndicator(LoggerGroup<CompareLoggerPhases>loggers, PerformanceInfo performanceInfo)
	{
		// Uses the logger for the scanning phase of the group.
		this(loggers.getLoggerForPhase(CompareLoggerPhases.kScanningPhase), performanceInfo);
	}
	
	public CompareProgressIndicator(IndelibleLogger scanningLogger)
	{
		this(scanningLogger, null);
	}
	
	public CompareProgressIndicator(IndelibleLogger scanningLogger, PerformanceInfo performanceInfo)
	{
		this.scanningLogger = scanningLogger;
		// Takes the static control object as it is at construction time.
		cib = ControlImplBase.controlImpl;
		this.performanceInfo = performanceInfo;
		startDate = new Date();
		try {
			// Looked up by appender name. If it is absent, itlf and the inventory manager stay
			// null and no property is registered.
			IndelibleTreeLogAppender itla = (IndelibleTreeLogAppender) IndelibleLogger.getRootLogger().getAppender("indelibleTreeLogger");
			if (itla != null)
			{
				itlf = itla.getLogFile();
				fileStatusInventoryMgr = itlf.getInventoryManager();
				// Registers compareStatus as an Integer, with its XML and MessagePack serializer
				// classes, so entries in the inventory can carry a compare status.
				fileStatusInventoryMgr.getInventory().addPropertyInfo(new PropertyInfo(kCompareStatusPropertyName, Integer.class, IntegerSerializeHandler.class, 
											IntegerParseHandler.class, 
											IntegerMsgPackSerializer.class));
			}
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			// The IOException becomes an unchecked InternalError, so construction fails outright.
			throw new InternalError("Could not create file status inventory");
		}
	}

	public void setProgressFile(FilePath progressFile, long shortestLength)
	{
		this.progressFile = progressFile;
		this.shortestLength = shortestLength;
	}
	
	public void updateCompareProgress(long bytesComparedForFile)
	{
		long curTime = System.currentTimeMillis();
		// Example: if the last message went out at 1000 ms, a call at 1200 is skipped, and a call
		// at 1251 sends and stores 1251.
		if (curTime - lastScanUpdateMessageSent > 250)
		{
			// Uses the totals last stored by fileCompareCompleted, and the file and length from
			// setProgressFile.
			CompareProgress compareProgress = new CompareProgress(progressFile, filesCompared, filesDifferent, 
					shortestLength, shortestLength);
			scanningLogger.status(compareProgress);
			cib.logMessage(compareProgress);
			lastScanUpdateMessageSent = curTime;
		}
	}
	
	public void fileCompareCompleted(FilePath primaryFile, long filesCompared, long filesDifferent)
	{
		// The totals are stored before the time check, so counts from a skipped message still
		// appear in the next one.
		this.filesDifferent = filesDifferent;
		this.filesCompared = filesCompared;
		long curTime = System.currentTimeMillis();
		if (curTime - lastScanUpdateMessageSent > 250)
		{
			CompareProgress compareProgress = new CompareProgress(primaryFile, filesCompared, filesDifferent, 
					shortestLength, shortestLength);
			scanningLogger.status(compareProgress);
			cib.logMessage(compareProgress);
			lastScanUpdateMessageSent = curTime;
		}
		// Runs on every call regardless of the time check, with 0 as the last argument.
		if (performanceInfo != null)
			performanceInfo.fileScanProgressUpdate(curTime, filesCompared, filesDifferent, 0L);
	}

	/**
	 * Sends the final counts when the scan ends, whatever the throttle held back.
	 */
	public void compareCompleted(FilePath rootPath)
	{
		lastScanUpdateMessageSent = 0;
		// Passes the stored totals back in, so the counts stay as they are and the root path is
		// reported as the file.
		fileCompareCompleted(rootPath, filesCompared, filesDifferent);
	}
}
