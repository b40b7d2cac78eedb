package com.qualatia.indelible.client.logging;

import java.io.Serializable;

/**
 * Object that describes a reason an operation may have failed.
 */

public abstract class OperationFailureReason implements Serializable
{
    private static final long serialVersionUID = 785168187174182504L;

    public abstract String getReason();
    
    public String toString()
    {
    	return getReason();
    }
}
