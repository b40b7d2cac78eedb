/*
 * Binds the export progress dialog to a LogFileExportModel. setModel registers listeners so that
 * progress events push the current counts to the view and the done event dismisses it, then posts
 * the destination path to the view on the UI thread. The Cancel button is forwarded to the model's
 * abort.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class LogFileExportProgressController {
	private LogFileExportProgressDialogIF view;
	private LogFileExportModel model;
	
	public LogFileExportProgressController(LogFileExportProgressDialogIF view)
	{
		this.view = view;
	}
	
	public void setModel(LogFileExportModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(LogFileExportModel.kExportProgressPropertyName, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				exportProgressed();
			}
		});
		model.addPropertyChangeListener(LogFileExportModel.kExportDonePropertyName, new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				exportDone();
			}
		});
		
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			@Override
			protected void runTrapped() throws Exception {
				view.setExportTo(LogFileExportProgressController.this.model.getSavePath());
			}
			
		});
	}
	
	public void exportProgressed()
	{
		// Reads both counters from the model at call time and ignores the values carried by the
		// event.
		view.setProgress(model.getCurrentMessageNum(), model.getTotalMessageNum());
	}
	
	public void cancelButtonPressed()
	{
		model.cancel();
	}
	
	public void exportDone()
	{
		view.dismiss();
	}
}
