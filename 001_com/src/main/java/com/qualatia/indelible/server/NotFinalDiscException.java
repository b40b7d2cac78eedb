/*
 * IOException whose message comes from a template passed through Internationalization.__, with the
 * volume name filled in by MessageFormat.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.IOException;
import java.text.MessageFormat;

public class NotFinalDiscException extends IOException
{
    private static final long serialVersionUID = -6683295639337573756L;

    public NotFinalDiscException(String volumeName)
    {
        super(MessageFormat.format(Internationalization.__("{0} is not the final disc in the media set"),
                volumeName));
    }
}
