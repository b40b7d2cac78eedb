/*
 * Status message that reports inventory parsing progress as two boxed Long arguments, the total
 * bytes and the bytes parsed so far, under an empty message text.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.StatusLogMessage;

public class InventoryParseProgress extends StatusLogMessage 
{
    private static final long serialVersionUID = -4631362857013181122L;

    public InventoryParseProgress(long totalBytesToParse, long bytesParsed)
    {
    	super("", new Long(totalBytesToParse), new Long(bytesParsed));
    }
    
    public long getTotalBytesToParse()
    {
    	// Positions follow the constructor order: (1000, 250) stores 1000 at args[0], read here,
    	// and 250 at args[1].
    	return ((Long)args[0]).longValue();
    }
    
    public long getBytesParsed()
    {
    	return ((Long)args[1]).longValue();
    }
}
