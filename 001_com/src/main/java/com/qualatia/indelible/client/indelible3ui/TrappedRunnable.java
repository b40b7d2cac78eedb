package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.logging.ErrorLogMessage;

import org.apache.log4j.Logger;

/**
 * A Runnable for the UI thread whose failures are logged rather than thrown into the event loop.
 */
public abstract class TrappedRunnable implements Runnable
{
	protected abstract void runTrapped() throws Exception;

	public void run()
	{
		try
		{
			runTrapped();
		}
		catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception running on UI thread"), t);
		}
	}
}
