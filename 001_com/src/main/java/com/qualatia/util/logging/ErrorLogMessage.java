/*
 * Log message class whose pattern and arguments go straight to LogMessage.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

public class ErrorLogMessage extends LogMessage
{
	private static final long serialVersionUID = 1117465506212617424L;

	public ErrorLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}
}
