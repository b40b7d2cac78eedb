/*
 * Fixed error log entry for a caught FileNotFoundException: the constructor passes one literal
 * text through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class FileNotFoundLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = 5320846333896461017L;

	public FileNotFoundLogMessage()
	{
		super(Internationalization.__("Caught exception FileNotFoundException"));
	}		
}
