package com.qualatia.util.logging;

/**
 * Thrown when a log file's index or contents cannot be read back.
 */
public class LogFileCorruptedError extends Error
{
	private static final long serialVersionUID = -6101528734927762354L;

	public LogFileCorruptedError(String message)
	{
		super(message);
	}
}
