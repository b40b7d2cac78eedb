/*
 * IOException raised when the user cancels choosing a CD/DVD writer, so callers can treat the
 * cancellation as an I/O failure.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.IOException;

public class UserCancelledCDDVDWriterSelectionException extends IOException
{
	private static final long serialVersionUID = -6683364448224338497L;
	
	public UserCancelledCDDVDWriterSelectionException()
	{
		// The message is passed through the localization lookup, so its text follows the user's
		// language.
		super(Internationalization.__("User cancelled CD/DVD writer selection"));
	}
}
