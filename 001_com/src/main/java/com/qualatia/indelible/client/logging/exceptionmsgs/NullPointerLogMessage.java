/*
 * Fixed error log entry for a caught NullPointerException: the constructor passes one literal text
 * through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class NullPointerLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -3907352932587282171L;

	public NullPointerLogMessage()
	{
		super(Internationalization.__("Caught exception NullPointerException"));
	}		
}
