/*
 * Fixed error log entry for a caught ClassNotFoundException: the constructor passes one literal
 * text through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class ClassNotFoundLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = 3288566798545997159L;

	public ClassNotFoundLogMessage()
	{
		super(Internationalization.__("Caught exception ClassNotFoundException"));
	}		
}
