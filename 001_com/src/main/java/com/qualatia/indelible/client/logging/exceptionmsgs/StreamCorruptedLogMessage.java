/*
 * Fixed error log entry that takes no arguments: the constructor passes one literal text through
 * Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class StreamCorruptedLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -8818436811829933143L;

	public StreamCorruptedLogMessage()
	{
		super(Internationalization.__("Caught exception StreamCorruptedLogMessage"));
	}			
}
