/*
 * Abstract base for status messages; each constructor hands a pattern with arguments, or a bundle
 * name and key, to LogMessage.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

/**
 * Progress and state messages, logged at iGeekLevel.STATUS through iGeekLogger.status().
 */
public abstract class StatusLogMessage extends LogMessage
{
	private static final long serialVersionUID = 4390284176730142512L;

	public StatusLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}

	public StatusLogMessage(String bundleName, String key)
	{
		// With null arguments, LogMessage stores an empty array.
		super(bundleName, key, null);
	}

	public StatusLogMessage(String bundleName, String key, Serializable[] args)
	{
		super(bundleName, key, args);
	}
}
