package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.MessageFormat;

/**
 * Extending Error makes this unchecked, so it passes through methods without throws clauses and
 * past catch (Exception) blocks.
 */
public class NoSpaceForPrestagingError extends Error
{
    private static final long serialVersionUID = -4159299889291090621L;
    private long totalSpaceAvailable;
	private long spaceRequested;
	private long spaceAvailable;
	
	public NoSpaceForPrestagingError(long spaceRequested, long spaceAvailable, long totalSpaceAvailable)
	{
        // Arguments are boxed to Long so MessageFormat applies its number formatting to the three
        // byte counts.
        super(MessageFormat.format(Internationalization.__("Requested {0} bytes for prestaging but only {1} ({2} with reserve) bytes are available"), new Long(spaceRequested), new Long(spaceAvailable), new Long(totalSpaceAvailable)));
		this.spaceRequested = spaceRequested;
		this.spaceAvailable = spaceAvailable;
		this.totalSpaceAvailable = totalSpaceAvailable;
	}
	
	public long getSpaceAvailable()
	{
		return spaceAvailable;
	}
	
	public long getSpaceRequested()
	{
		return spaceRequested;
	}

    public long getTotalSpaceAvailable()
    {
        return totalSpaceAvailable;
    }
	
}
