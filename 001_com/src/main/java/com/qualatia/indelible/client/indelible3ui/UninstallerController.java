/*
 * Connects the uninstaller dialog to its model. Two listeners copy the model's progress number and
 * progress text into the view, and a progress of 100 or more closes the dialog as finished. Remove
 * disables both buttons before starting the uninstall in the background, so from the dialog the
 * uninstall can be neither cancelled nor started twice. setModel must be called before
 * removePressed.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class UninstallerController 
{
	UninstallerModel model;
	UninstallerViewIF view;
	public UninstallerController(UninstallerViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(UninstallerModel model)
	{
		this.model = model;
		model.addPropertyChangeListener("progressNumber", new PropertyChangeListener()
				{

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						int progressNumber = (Integer)evt.getNewValue();
						view.setProgressNumber(progressNumber);
						if (progressNumber >= 100)
						{
							// Done
							view.dismiss(UninstallerViewIF.UninstallerStatus.kUninstallFinished);
						}
					}
			
				});
		
		model.addPropertyChangeListener("progressText", new PropertyChangeListener()
				{

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						view.setProgressText((String)evt.getNewValue());
					}
			
				});
	}
	
	/**
	 * prepareToExit runs before the background work begins.
	 */
	public void removePressed()
	{
		Indelible.prepareToExit();
		view.enableCancelButton(false);
		view.enableRemoveButton(false);
		model.runUninstallInBackground();
	}
	
	public void cancelPressed()
	{
		view.dismiss(UninstallerViewIF.UninstallerStatus.kUninstallCancelled);
	}
}
