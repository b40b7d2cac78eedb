/*
 * Status message that records the path of one removed file as its only argument.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class RemoveFileMessage extends StatusLogMessage
{
    private static final long serialVersionUID = 5710116992197549951L;

    public RemoveFileMessage(String filePathRemoved)
    {
        super(Internationalization.__("Removed file {0}"), new Serializable[]{filePathRemoved});
    }
    
    public String getPathRemoved()
    {
        // The single path stored by the constructor sits at position 0.
        return (String) args[0];
    }
}
