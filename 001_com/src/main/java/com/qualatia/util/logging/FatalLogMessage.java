/*
 * Log message class passing its pattern and arguments unchanged to LogMessage.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

public class FatalLogMessage extends LogMessage
{
	private static final long serialVersionUID = 188532240202373698L;

	public FatalLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}
}
