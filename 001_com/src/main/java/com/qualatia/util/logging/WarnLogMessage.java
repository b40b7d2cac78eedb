/*
 * Log message class that forwards its pattern and arguments to LogMessage.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

public class WarnLogMessage extends LogMessage
{
	private static final long serialVersionUID = 3243352874742812507L;

	public WarnLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}
}
