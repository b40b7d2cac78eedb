/*
 * Failure reason whose getReason returns a fixed message, passed through Internationalization.__,
 * saying saved keys cannot be overwritten by a different encryption key.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class KeysChangedReason extends OperationFailureReason 
{
    private static final long serialVersionUID = 4573658773653100341L;

    @Override
	public String getReason() 
	{
		return Internationalization.__("Different encryption key from saved key - cannot overwrite saved keys");
	}

}
