package com.qualatia.util.pauseabort;

public interface PauseAbortIF extends PauserControlleeIF, PauserControllerIF
{
	/**
	 * Returns the reason of the abort, or null if there has been none.
	 */
	public AbortReason getAbortType();
}
