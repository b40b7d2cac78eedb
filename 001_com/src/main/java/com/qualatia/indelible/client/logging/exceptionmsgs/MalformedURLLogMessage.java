/*
 * Fixed error log entry for a caught MalformedURLException: the constructor passes one literal
 * text through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class MalformedURLLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -7950774908583562383L;

	public MalformedURLLogMessage()
	{
		super(Internationalization.__("Caught exception MalformedURLException"));
	}		
}
