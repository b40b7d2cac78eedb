/*
 * Status message giving the percent completion of disc preparation, boxed as a Float in args[0]
 * and read back by getPercentCompleted.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class DiscPrepareProgress extends StatusLogMessage
{
	private static final long serialVersionUID = -7813209336993738759L;

	public DiscPrepareProgress(float percentDone)
    {
        super(Internationalization.__("Disc preparation {0}% completed"), new Float(percentDone));
    }
    
    public float getPercentCompleted()
    {
        return ((Float)args[0]).floatValue();
    }
}
