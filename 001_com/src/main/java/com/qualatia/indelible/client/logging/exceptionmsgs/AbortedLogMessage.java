/*
 * Fixed error log entry for a caught AbortedException: the constructor passes one literal text
 * through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class AbortedLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -3918317845177048495L;

	public AbortedLogMessage()
	{
		super(Internationalization.__("Caught exception AbortedException"));
	}		
}
