/*
 * Log message class that forwards its pattern and arguments to LogMessage.
 */
package com.qualatia.util.logging;

import java.io.Serializable;

public class InfoLogMessage extends LogMessage
{
	private static final long serialVersionUID = 3045636805687831208L;

	public InfoLogMessage(String format, Serializable... args)
	{
		super(format, args);
	}
}
