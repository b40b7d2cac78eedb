package com.qualatia.indelible.client.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appends events, unformatted, to an IndelibleLogFile (a flat log, where IndelibleTreeLogAppender
 * keeps a tree log). Closing the appender closes the file.
 */
public class IndelibleLogAppender extends AppenderSkeleton
{
	protected IndelibleLogFile logFile;

	public IndelibleLogAppender(IndelibleLogFile logFile)
	{
		this.logFile = logFile;
	}

	@Override
	protected synchronized void append(LoggingEvent event)
	{
		if (closed)
			return;
		logFile.appendReturnEntryIndex(event);
	}

	public IndelibleLogFile getLogFile()
	{
		return logFile;
	}

	@Override
	public synchronized void close()
	{
		if (!closed)
		{
			closed = true;
			logFile.close();
		}
	}

	@Override
	public boolean requiresLayout()
	{
		return false;
	}
}
