/*
 * Status message giving the percent completion of a disc burn, stored as a Double in args[0].
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class DiscBurnProgress extends StatusLogMessage
{
	private static final long serialVersionUID = -4300218038162847578L;

	public DiscBurnProgress(double percentDone)
    {
        super(Internationalization.__("Disc burn {0}% completed"), new Double(percentDone));
    }
    
    public float getPercentCompleted()
    {
        // Narrows the stored double to a float.
        return ((Double)args[0]).floatValue();
    }
}
