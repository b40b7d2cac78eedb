/*
 * Status message that reports session close progress as one boxed Float.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class SessionCloseProgress extends StatusLogMessage 
{

    private static final long serialVersionUID = 8986475453399171582L;

    public SessionCloseProgress(float percentDone)
    {
    	// The percentage is stored as given; no range check is made.
    	super(Internationalization.__("Session close {0}% completed"), new Float(percentDone));
    }
    
    public float getPercentCompleted()
    {
    	return ((Float)args[0]).floatValue();
    }
}
