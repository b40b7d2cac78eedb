package com.qualatia.util.logging;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A LoggingEvent that keeps its LogMessage. log4j serializes only the rendered text of an event's
 * message, so igeekMessage carries the message object itself to remote receivers.
 */
public class iGeekLoggingEvent extends LoggingEvent
{
	private static final long serialVersionUID = -4380187421367810427L;

	public LogMessage igeekMessage;

	public iGeekLoggingEvent(String fqnOfCategoryClass, Category logger, Priority level, LogMessage message, Throwable throwable)
	{
		super(fqnOfCategoryClass, logger, level, message, throwable);
		igeekMessage = message;
	}

	public LogMessage getLogMessage()
	{
		return igeekMessage;
	}
}
