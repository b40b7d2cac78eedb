/*
 * Fixed error log entry for a caught IOException: the constructor passes one literal text through
 * Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class IOExceptionLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = 6677415752971777501L;

	public IOExceptionLogMessage()
	{
		super(Internationalization.__("Caught IOException"));
	}		
}
