/*
 * Fixed error log entry for a caught UserNotFoundException: the constructor passes one literal
 * text through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class UserNotFoundLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = 5310077441099416331L;

	public UserNotFoundLogMessage()
	{
		super(Internationalization.__("Caught exception UserNotFoundException"));
	}		
	
}
