/*
 * Failure reason whose getReason returns a fixed message, passed through Internationalization.__,
 * saying there is not enough space for prestaging data.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class NotEnoughPrestageSpaceReason extends OperationFailureReason 
{

    private static final long serialVersionUID = 1519015954891123129L;

    @Override
	public String getReason() 
	{
		return Internationalization.__("Not enough space available for prestaging data");
	}
}
