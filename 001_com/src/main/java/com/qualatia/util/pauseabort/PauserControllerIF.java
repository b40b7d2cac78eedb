package com.qualatia.util.pauseabort;

/**
 * The side steering the work, usually from another thread.
 */
public interface PauserControllerIF
{
	public void pause();

	public void resume();

	public void abort(AbortReason reason);
}
