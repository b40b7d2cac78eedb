/*
 * Connects a destination-management view to a DestinationManageModel: each change of the model's
 * destination property re-enables the remove-info and change-password buttons and shows or hides
 * the versions view. setModel must run before the other methods, since each of them reads the
 * model. Removal is handed to a new RemoveDestinationInfo together with the remove-destinations
 * view, and a password change goes through a dialog before the model applies it.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class DestinationManageController
{
	private Logger logger = Logger.getLogger(DestinationManageController.class);
	private DestinationManageViewIF view;
	private RemoveDestinationsViewIF rView;
	private DestinationManageModel model;
	private RemoveDestinationInfo rmi;
	
	public DestinationManageController(DestinationManageViewIF view, RemoveDestinationsViewIF rView)
	{
		this.view = view;
		this.rView = rView;
	}
	
	public void setModel(DestinationManageModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(DestinationManageModel.kDestinationPropertyName, new PropertyChangeListener()
		{
			
			public void propertyChange(PropertyChangeEvent evt)
			{
						updateFromModel();
			}
		});
	}
	
	public void updateFromModel()
	{
		view.enableRemoveDestinationInfoButton(model.hasDeletableInfo());
		view.enableChangePasswordButton(model.hasPassword());
		// With no destination set, the versions view keeps its current state.
		if (model.getDestination() != null)
		{
			view.showManageVersionsView(model.getDestination().getOptions().isVersioned());
		}
	}
	
	public void removeDestinationInfoPressed(){
		rmi = new RemoveDestinationInfo();
		rmi.removeDestinationInfoPressed(model, rView);
	}
	
	public void changePasswordButtonPressed()
	{
		PassPhraseChangeModel passPhraseChangeModel = model.getPassPhraseChangeModel();
		if (view.showChangePasswordDialog(passPhraseChangeModel) == PassPhraseChangeViewIF.PassPhraseChangeReturnCode.kPasswordSelected)
		{
			try
			{
				model.changePassPhrase();
			}
			catch (Throwable t)
			{
				logger.error("Got exception changing password", t);
				view.showPasswordChangeFailed();
				
			}
		}
	}

}
