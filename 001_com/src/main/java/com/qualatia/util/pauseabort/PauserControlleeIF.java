package com.qualatia.util.pauseabort;

/**
 * The side doing the work: it calls these at safe points.
 */
public interface PauserControlleeIF
{
	/**
	 * Throws AbortedException if an abort has been requested.
	 */
	public void checkAbort() throws AbortedException;

	/**
	 * Blocks while paused, then throws AbortedException if an abort has been requested.
	 */
	public void checkPauseAndAbort() throws AbortedException;
}
