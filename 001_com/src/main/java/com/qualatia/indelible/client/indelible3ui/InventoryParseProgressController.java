/*
 * Drives a progress dialog for an inventory load. It registers itself with the model so that
 * progress messages reach updateProgress, closes the view when the model announces the load has
 * finished, and can abort the load. show starts the load on the model's background thread.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class InventoryParseProgressController
{
	private InventoryParseProgressModel	model;
	private InventoryParseProgressViewIF view;
	
	public InventoryParseProgressController(InventoryParseProgressViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(InventoryParseProgressModel model)
	{
		this.model = model;
		model.setController(this);
		model.addPropertyChangeListener(InventoryParseProgressModel.kInventoryLoadFinishedPropertyName, 
				new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent evt) {
						view.dismiss();
					}
			
		});
	}

	public void abortButtonPressed()
	{
		model.abort();
		// Closes the view without waiting for the load thread; the finished event later calls
		// dismiss again.
		view.dismiss();
	}
	
	/**
	 * Receives totals from the model's updateFromMessage and passes them to the view as the
	 * maximum and current progress.
	 */
	public void updateProgress(long bytesToParse, long bytesParsed)
	{
		view.setBytesToBeParsed(bytesToParse);
		view.setProgressValue(bytesParsed);
	}

	public void show()
    {
		model.loadInventory();
		// loadInventory sets the loading flag before starting its thread, so this test is false
		// only if the load has already ended.
		if (!model.isInventoryLoading())
			return;	// Didn't load
	}
}
