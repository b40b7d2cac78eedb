/*
 * Failure reason whose getReason returns a fixed message, passed through Internationalization.__,
 * that tells the user an internal error occurred and points to the log file.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class InternalErrorReason extends OperationFailureReason  
{
    private static final long serialVersionUID = -7988556302390435363L;

    @Override
	public String getReason() 
	{
		return Internationalization.__("An internal error occurred.  Please see the log file for specifics");
	}
}
