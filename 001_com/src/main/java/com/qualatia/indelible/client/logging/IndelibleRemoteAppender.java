package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.FilePath;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends the events of one phase logger of a RemoteLoggerGroup to the LoggerGroupServer of the
 * process that owns the group, where the local logger for the same phase appends them.
 */
public class IndelibleRemoteAppender<T extends Enum<?>> extends AppenderSkeleton
{
	private T phase;
	private RemoteLoggerGroup<T> loggerGroup;

	public IndelibleRemoteAppender(T phase, RemoteLoggerGroup<T> loggerGroup)
	{
		this.phase = phase;
		this.loggerGroup = loggerGroup;
	}

	@Override
	protected void append(LoggingEvent event)
	{
		send(event);
	}

	void sendWorkingFile(IndelibleLogger logger, FilePath workingPath, FileBackupStatus status, boolean isDirectory)
	{
		if (!closed)
			send(IndelibleLogger.createWorkingFileEvent(logger, workingPath, status, isDirectory));
	}

	private void send(LoggingEvent event)
	{
		try
		{
			loggerGroup.sendLoggingEvent(phase, event);
		}
		catch (IOException e)
		{
			errorHandler.error("Could not send logging event for phase " + phase, e, ErrorCode.WRITE_FAILURE, event);
		}
	}

	@Override
	public void close()
	{
		closed = true;
	}

	@Override
	public boolean requiresLayout()
	{
		return false;
	}
}
