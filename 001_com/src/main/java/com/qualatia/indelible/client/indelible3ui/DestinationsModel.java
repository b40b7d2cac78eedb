/*
 * Owns the destination list model and the detail model and links them: each selection change in
 * the list sets the selected destination on the detail model. That update runs on a new background
 * thread each time, and selectionLock serializes those threads so two setDestination calls never
 * overlap. The constructor also schedules a first sync on the UI thread.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.ExecutorControl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DestinationsModel 
{
	DestinationListModel destinationListModel;
	DestinationDetailModel destinationDetailModel;
	private final Object selectionLock = new Object();
	public DestinationsModel()
	{
		super();
		destinationListModel = new DestinationListModel();
		destinationDetailModel = new DestinationDetailModel();
		
		destinationListModel.addPropertyChangeListener(DestinationListModel.kSelectedDestinationNumPropertyName, 
				new PropertyChangeListener(){

					public void propertyChange(PropertyChangeEvent evt)
					{
						destinationSelected();
			}});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				destinationSelected();
			}
		});
	}
	
	public DestinationListModel getDestinationListModel() {
		return destinationListModel;
	}
	
	private void destinationSelected()
	{
		// Destination selected in UI, set up the detail model
		Thread backgroundSelectionThead = new Thread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				synchronized (selectionLock)
				{
					// The selection is read inside the lock when the thread runs, not when the
					// change fired, so the value applied is whatever is selected at that moment.
					destinationDetailModel.setDestination(destinationListModel.getSelectedDestination());
				}
			}
		});
		backgroundSelectionThead.start();

	}

	public void setExecutorControl(ExecutorControl executorControl)
	{
		destinationDetailModel.setExecutorControl(executorControl);	
	}

	public DestinationDetailModel getDestinationDetailModel()
	{
		return destinationDetailModel;
	}

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache) 
	{
		destinationListModel.setIndelibleVolumeCache(indelibleVolumeCache);
	}
}
