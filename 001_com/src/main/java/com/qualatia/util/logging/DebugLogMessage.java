/*
 * Log message class that adds only its type to LogMessage, forwarding pattern and arguments.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

public class DebugLogMessage extends LogMessage
{
	private static final long serialVersionUID = 2909933881513527414L;

	public DebugLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}
}
