/*
 * Fixed error log entry for a caught OptionalDataException: the constructor passes one literal
 * text through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class OptionalDataLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -7814754325615977012L;

	public OptionalDataLogMessage()
	{
		super(Internationalization.__("Caught exception OptionalDataException"));
	}		
}
