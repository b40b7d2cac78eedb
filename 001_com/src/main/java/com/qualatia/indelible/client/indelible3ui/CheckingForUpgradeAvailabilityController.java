/*
 * Runs an update check while a view shows an animation, then closes the view with a result that
 * says whether an update is available. setUpateManager must be called before show.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CheckingForUpgradeAvailabilityController
{
	CheckingForUpgradeAvailabilityViewIF view;
	IndelibleUpdateManager updateManager;
	
	public CheckingForUpgradeAvailabilityController(CheckingForUpgradeAvailabilityViewIF inView)
	{
		view = inView;
	}
	public void show()
	{
		// The listener removes itself after the first event it receives, whatever its property
		// name. Only an updateAvailable event dismisses the view, and a true value gives the
		// available result.
		updateManager.addPropertyChangeListener(new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				if (evt.getPropertyName().equals("updateAvailable"))
				{
					if ((Boolean)evt.getNewValue())
					{
						view.dismiss(CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult.kUpdateAvailableDismiss);
					}
					else
					{
						view.dismiss(CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult.kNoUpdateDismiss);
					}
				}
				updateManager.removePropertyChangeListener(this);
			}
			
		});
		updateManager.checkForUpdateInBackground();
		view.startAnimation();
	}
	public void cancelButtonPressed() 
	{
		view.dismiss(CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult.kCancelDismiss);		
	}
	public void setUpateManager(IndelibleUpdateManager newUpdateManager) 
	{
		this.updateManager = newUpdateManager;
	}
	public void hide()
	{
		view.stopAnimation();
	}
}
