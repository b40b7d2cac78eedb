/*
 * Fixed error log entry for a caught RemoteException: the constructor passes one literal text
 * through Internationalization.__ and hands the result to ErrorLogMessage.
 */
package com.qualatia.indelible.client.logging.exceptionmsgs;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

public class RemoteLogMessage extends ErrorLogMessage
{
	private static final long serialVersionUID = -6807172317491379191L;

	public RemoteLogMessage()
	{
		super(Internationalization.__("Caught exception RemoteException"));
	}		
}
