/*
 * Status message giving the percent completion of disc verification, boxed as a Float in args[0]
 * and read back by getPercentCompleted.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class DiscVerifyProgress extends StatusLogMessage
{
	private static final long serialVersionUID = -5012800713416357571L;

	public DiscVerifyProgress(float percentDone)
    {
        super(Internationalization.__("Disc verification {0}% completed"), new Float(percentDone));
    }
    
    public float getPercentCompleted()
    {
        return ((Float)args[0]).floatValue();
    }
}
