package com.qualatia.util.logging;

import org.apache.log4j.Level;

/**
 * Adds the STATUS level for progress messages. It sits between INFO and WARN, so status messages
 * reach verbose logs and the live status display but not the WARN-only summary log.
 */
public class iGeekLevel extends Level
{
	private static final long serialVersionUID = 3017362542183546703L;

	public static final int STATUS_INT = 25000;
	public static final iGeekLevel STATUS = new iGeekLevel(STATUS_INT, "STATUS", 6);

	protected iGeekLevel(int level, String levelStr, int syslogEquivalent)
	{
		super(level, levelStr, syslogEquivalent);
	}

	public static Level toLevel(String levelName)
	{
		return toLevel(levelName, Level.DEBUG);
	}

	public static Level toLevel(String levelName, Level defaultLevel)
	{
		if (levelName != null && levelName.trim().equalsIgnoreCase("STATUS"))
			return STATUS;
		return Level.toLevel(levelName, defaultLevel);
	}

	public static Level toLevel(int value)
	{
		return toLevel(value, Level.DEBUG);
	}

	/**
	 * Used by log4j when a LoggingEvent with this level is deserialized.
	 */
	public static Level toLevel(int value, Level defaultLevel)
	{
		if (value == STATUS_INT)
			return STATUS;
		return Level.toLevel(value, defaultLevel);
	}

	private Object readResolve()
	{
		return toLevel(toInt(), this);
	}
}
