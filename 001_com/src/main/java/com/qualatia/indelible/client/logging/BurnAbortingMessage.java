/*
 * Fixed-text status message with no arguments, reporting that a disc burn is being aborted.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class BurnAbortingMessage extends StatusLogMessage
{
	private static final long serialVersionUID = -4356727424820274003L;

	public BurnAbortingMessage()
    {
        super(Internationalization.__("Burn aborting"));
    }
}
