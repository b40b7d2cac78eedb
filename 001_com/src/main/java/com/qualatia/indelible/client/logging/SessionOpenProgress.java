/*
 * Status message that reports session open progress as one boxed Float.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class SessionOpenProgress extends StatusLogMessage
{
    private static final long serialVersionUID = -5087797707089344872L;

	public SessionOpenProgress(float percentDone)
	{
		// The value is kept unchanged, with no limit to 0 through 100.
		super(Internationalization.__("Session open {0}% completed"), new Float(percentDone));
	}
	
	public float getPercentCompleted()
	{
		return ((Float)args[0]).floatValue();
	}
}
