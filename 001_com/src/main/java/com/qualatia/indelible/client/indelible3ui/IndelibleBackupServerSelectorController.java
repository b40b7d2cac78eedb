/*
 * Connects the backup server selector view to its model. The select button opens a volume dialog
 * and stores the choice in the model. Each volume event from the model, plus one initial pass,
 * redraws the view from the current volume and the server availability.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class IndelibleBackupServerSelectorController
{
	private IndelibleBackupServerSelectorViewIF view;
	private IndelibleBackupServerSelectorModel model;
	
	public IndelibleBackupServerSelectorController(IndelibleBackupServerSelectorViewIF view)
	{
		this.view = view;
	}

	public void selectBackupServerButtonPressed() {
		IndelibleVolumeDescriptor selectedVolume = MVCFactory.getMVCFactory().showSelectIndelibleVolumeDialog(model.getVolume());
		// A null result from the dialog leaves the current volume and fires no event.
		if (selectedVolume != null)
		{
			model.setVolume(selectedVolume);
		}
	}

	public void setModel(IndelibleBackupServerSelectorModel model) {
		this.model = model;
		model.addPropertyChangeListener(IndelibleBackupServerSelectorModel.kVolumeProperty, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateFromModel();
			}
		});
		// Initial draw on the UI thread, so the view reflects a volume set before the listener was
		// added.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

            @Override
            public void runTrapped()
            {
                updateFromModel();
            }});
		
	}

	/**
	 * The volume-not-available message shows when no volume is set or no servers are reachable.
	 * Example: a volume is set but no servers are reachable, so the name is shown and both
	 * messages appear.
	 */
	void updateFromModel()
	{
		IndelibleVolumeDescriptor selectedVolume = model.getVolume();
		boolean showNotAvailable = true;
		if (selectedVolume != null)
		{
			view.setVolumeName(selectedVolume.getVolumeName());
			showNotAvailable = false;
		}
		else
		{
			view.setVolumeName(Internationalization.__("<<Not Selected>>"));
		}
		boolean noServers = !model.serversAvailable();
		view.showNoServersFoundMessage(noServers);
		if (noServers)
			showNotAvailable = true;
		view.showVolumeNotAvailableMessage(showNotAvailable);
		
	}
}
