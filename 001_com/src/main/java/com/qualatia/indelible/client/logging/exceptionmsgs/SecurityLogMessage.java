/*
 * Fixed error log entry for a caught SecurityException: the constructor passes one literal text
 * through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class SecurityLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -1061517618967318482L;

	public SecurityLogMessage()
	{
		super(Internationalization.__("Caught exception SecurityException"));
	}		
}
