/*
 * Callback for burn progress, with one method per burn phase, each taking percent complete. These
 * phases match the burn steps of BurnState.
 */
package com.qualatia.util.discburning;

/**
 * Receives the progress of each phase of a burn, as percent complete.
 */
public interface BurnProgressIndicator
{
	public void updatePreparingProgress(float percentComplete);
	public void updateErasingProgress(float percentComplete);
	public void updateSessionOpenProgress(float percentComplete);
	public void updateTrackOpenProgress(float percentComplete);
	public void updateBurnProgress(float percentComplete);
	public void updateTrackCloseProgress(float percentComplete);
	public void updateSessionCloseProgress(float percentComplete);
	public void updateVerifyProgress(float percentComplete);
	/**
	 * Called when the burn begins to abort, rather than giving a percentage.
	 */
	public void burnAborting();
}
