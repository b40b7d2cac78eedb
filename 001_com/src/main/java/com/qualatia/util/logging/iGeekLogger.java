/*
 * Gates STATUS the way log4j gates its built-in levels, and routes every forced log through one
 * override that picks the event class by message type.
 */
package com.qualatia.util.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger that adds the STATUS level and hands LogMessage objects to appenders inside
 * iGeekLoggingEvents. Instances come from a LoggerFactory (Logger.getLogger(name, factory)).
 */
public class iGeekLogger extends Logger
{
	/**
	 * Passed as fqcn so log4j finds the caller's location above this logger's frames.
	 */
	private static final String FQCN = iGeekLogger.class.getName();

	public iGeekLogger(String name)
	{
		super(name);
	}

	public boolean isStatusEnabled()
	{
		if (repository.isDisabled(iGeekLevel.STATUS_INT))
			return false;
		// STATUS (25000) passes when the effective level is DEBUG or INFO, not when it is WARN or
		// higher.
		return iGeekLevel.STATUS.isGreaterOrEqual(getEffectiveLevel());
	}

	public void status(Object message)
	{
		status(message, null);
	}

	public void status(Object message, Throwable t)
	{
		if (isStatusEnabled())
			forcedLog(FQCN, iGeekLevel.STATUS, message, t);
	}

	@Override
	protected void forcedLog(String fqcn, Priority level, Object message, Throwable t)
	{
		if (message instanceof LogMessage)
			callAppenders(new iGeekLoggingEvent(fqcn, this, level, (LogMessage)message, t));
		else
			callAppenders(new LoggingEvent(fqcn, this, level, message, t));
	}
}
