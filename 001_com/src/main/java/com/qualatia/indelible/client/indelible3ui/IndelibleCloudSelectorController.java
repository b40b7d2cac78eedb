/*
 * Connects the cloud volume selector view to its model in the same way as the backup server
 * selector, but uses the cloud volume dialog. The button stores a chosen volume in the model, and
 * volume events, plus one initial pass on the UI thread, redraw the name and the two warnings from
 * the model's volume and server availability.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class IndelibleCloudSelectorController
{
	private IndelibleCloudSelectorViewIF view;
	private IndelibleCloudSelectorModel model;
	
	public IndelibleCloudSelectorController(IndelibleCloudSelectorViewIF view)
	{
		this.view = view;
	}

	public void selectBackupServerButtonPressed() {
		IndelibleVolumeDescriptor selectedVolume = MVCFactory.getMVCFactory().showSelectIndelibleCloudVolumeDialog(model.getVolume());
		// A null result from the dialog keeps the current volume and causes no redraw.
		if (selectedVolume != null)
		{
			model.setVolume(selectedVolume);
		}
	}

	public void setModel(IndelibleCloudSelectorModel model) {
		this.model = model;
		// Subscribes under the literal name "volume", so redraws happen only if the model fires
		// its volume events under that name.
		model.addPropertyChangeListener("volume", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateFromModel();
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

            @Override
            public void runTrapped()
            {
                updateFromModel();
            }});
		
	}

	/**
	 * Example: no volume set while servers are reachable shows the not-selected placeholder and
	 * the not-available message, but not the no-servers message.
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
