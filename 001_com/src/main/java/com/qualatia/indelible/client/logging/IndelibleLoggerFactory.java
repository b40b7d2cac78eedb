package com.qualatia.indelible.client.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes IndelibleLoggers, so that (IndelibleLogger) Logger.getLogger(name, factory) works. Also set
 * as log4j.loggerFactory for the loggers the configuration creates.
 */
public class IndelibleLoggerFactory implements LoggerFactory
{
	public IndelibleLoggerFactory()
	{
	}

	@Override
	public Logger makeNewLoggerInstance(String name)
	{
		return new IndelibleLogger(name);
	}
}
