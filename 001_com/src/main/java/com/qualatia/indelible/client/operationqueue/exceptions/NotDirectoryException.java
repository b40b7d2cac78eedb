package com.qualatia.indelible.client.operationqueue.exceptions;

import java.io.IOException;

/**
 * NotDirectoryException is thrown when a file object is connected to a directory operation but is
 * NOT a directory.
 *
 */

public class NotDirectoryException extends IOException
{
    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -4296075961410454524L;

	public NotDirectoryException(String message)
    {
        super(message);
    }

}
