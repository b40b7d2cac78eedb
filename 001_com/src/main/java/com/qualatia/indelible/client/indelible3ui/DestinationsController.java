/*
 * Drives the destinations screen: it adds a destination from a chosen directory, starts removal of
 * the selected one, and keeps the delete button's enabled state and the welcome view in step with
 * the list's selection. setModel subscribes to selection changes and also runs the same checks
 * once on the UI thread, so the screen starts consistent. setDeleteButton must be called before
 * those checks run, because both paths of checkDeleteEnabled use the button.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.indelible3ui.swt.widgets.ImageButton;
import com.qualatia.util.ClientFile;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

public class DestinationsController
{
	private DestinationsViewIF view;
	private DestinationsModel model;
	private RemoveDestinationsViewIF rView;
	private RemoveDestinationInfo rmi;
	private ImageButton delete;
	
	public DestinationsController(DestinationsViewIF view, RemoveDestinationsViewIF rView)
	{
		this.view = view;
		this.rView = rView;
	}
	
	public void setModel(DestinationsModel model)
	{
		this.model = model;
		model.getDestinationListModel().addPropertyChangeListener(DestinationListModel.kSelectedDestinationNumPropertyName, 
				new PropertyChangeListener(){

					public void propertyChange(PropertyChangeEvent evt)
					{
						checkDeleteEnabled();
						checkShowWelcome();
					}});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			
			@Override
			protected void runTrapped() throws Exception
			{
				checkDeleteEnabled();
				checkShowWelcome();
			}
			
		});
	}

	public void addButtonSelected()
	{
		ClientFile selectedFile = view.chooseDirectory();
		// A null result means no directory was chosen, so nothing is added.
		if (selectedFile != null)
		{
			try {
				model.getDestinationListModel().addDestination(selectedFile);
			} catch (IOException e) {
				// Both failure types show their message in the bad-file dialog.
				view.showBadFileDialog(e.getMessage());
			} catch (UserNotFoundException e) 
			{
				view.showBadFileDialog(e.getMessage());
			}
		}
		// Runs even when nothing was added.
		checkShowWelcome();
	}

	void checkShowWelcome() 
	{
		// The welcome view shows only while the selection index is -1.
		if (model.getDestinationListModel().getSelectedDestinationNum() >= 0)
			view.showWelcomeView(false);
		else
			view.showWelcomeView(true);
	}
	
	public void deleteButtonSelected()
	{
		rmi = new RemoveDestinationInfo();
		rmi.removeDestinationInfoPressed(model.getDestinationDetailModel().getDestinationManageModel(), rView);
		// An empty list forces the welcome view whatever the selection index is.
		if (model.getDestinationListModel().getNumDestinations() <= 0){
			view.showWelcomeView(true);
		}else{
			checkShowWelcome();
		}
	}
	
	public void setDeleteButton(ImageButton button) {
		this.delete = button;
	}
	
	public void checkDeleteEnabled(){
		try{
			if(model.getDestinationListModel().getSelectedDestinationNum() > -1 && model.getDestinationListModel().getNumDestinations() > 0){
				delete.setEnabled(true);
			}else{
				delete.setEnabled(false);
			}
		}catch(NullPointerException e){
			delete.setEnabled(false);
		}	
	}	
}
