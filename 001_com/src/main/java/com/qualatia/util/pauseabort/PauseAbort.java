package com.qualatia.util.pauseabort;

import com.qualatia.util.logging.DebugLogMessage;

import org.apache.log4j.Logger;

/**
 * Pause, resume and abort between a controlling thread and a working thread. pause() only sets a
 * flag; the worker stops at its next checkPauseAndAbort() and waits there until resume() or
 * abort(). pauseNotify() and resumeNotify() run on the worker's thread when it actually stops and
 * starts again. An abort is final: the first reason is kept and every later check throws.
 */
public class PauseAbort implements PauseAbortIF
{
	protected Logger logger;
	private boolean pauseRequested = false;
	private AbortReason abortType = null;

	public PauseAbort(Logger logger)
	{
		this.logger = logger;
	}

	public synchronized void pause()
	{
		pauseRequested = true;
		if (logger != null)
			logger.debug(new DebugLogMessage("Pause requested"));
	}

	public synchronized void resume()
	{
		pauseRequested = false;
		notifyAll();
		if (logger != null)
			logger.debug(new DebugLogMessage("Resume requested"));
	}

	public void abort(AbortReason reason)
	{
		synchronized (this)
		{
			if (abortType == null)
				abortType = reason;
			notifyAll();
		}
		if (logger != null)
			logger.debug(new DebugLogMessage("Abort requested, reason {0}", reason));
	}

	public synchronized boolean isPaused()
	{
		return pauseRequested;
	}

	public synchronized boolean isAbort()
	{
		return abortType != null;
	}

	public synchronized AbortReason getAbortType()
	{
		return abortType;
	}

	public void checkAbort() throws AbortedException
	{
		AbortReason reason = getAbortType();
		if (reason != null)
			throw new AbortedException("Aborted (" + reason + ")");
	}

	public void checkPauseAndAbort() throws AbortedException
	{
		checkAbort();
		if (isPaused())
		{
			pauseNotify();
			try
			{
				boolean interrupted = false;
				synchronized (this)
				{
					while (pauseRequested && abortType == null)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							interrupted = true;
						}
					}
				}
				if (interrupted)
					Thread.currentThread().interrupt();
			}
			finally
			{
				resumeNotify();
			}
		}
		checkAbort();
	}

	/**
	 * Called on the worker's thread when it stops for a pause.
	 */
	public void pauseNotify()
	{
	}

	/**
	 * Called on the worker's thread when it goes on after a pause (or an abort during it).
	 */
	public void resumeNotify()
	{
	}
}
