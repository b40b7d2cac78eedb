/*
 * Defines a view for the update check: opening it returns a result, and the dismiss, animation and
 * update manager calls drive it.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface CheckingForUpgradeAvailabilityViewIF 
{
	enum CheckForUpdateResult {kUpdateAvailableDismiss, kCancelDismiss, kNoUpdateDismiss};
	public void dismiss(CheckForUpdateResult result);
	
	public CheckForUpdateResult open();
	
	public void startAnimation();
	
	public void stopAnimation();
	
	public void setUpdateManager(IndelibleUpdateManager updateManager);
}
