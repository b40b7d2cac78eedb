/*
 * Keeps a HistoryModel's statuses in step with OperationSetManager. The constructor subscribes to
 * "executionPlanStatusesChanged" events and also schedules one initial load on the UI thread. Each
 * refresh copies osm.getStatuses() into the history model; an IOException during an event-driven
 * refresh is logged and that refresh is dropped.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DashboardHistoryModel
{
	private HistoryModel historyModel;
	private OperationSetManager osm;
	public DashboardHistoryModel()
	{
		historyModel = new HistoryModel();
		osm = OperationSetManager.getOperationSetManager();
		osm.addPropertyChangeListener("executionPlanStatusesChanged", new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					executionPlanStatusesChanged();
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					return;
				}   		        				
			}
			
		});
		// The initial load fills the history before any change event has arrived.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			@Override
			protected void runTrapped() throws Exception
			{
			    executionPlanStatusesChanged();
			}
		});
	}
    
    public void executionPlanStatusesChanged() throws IOException
    {			
        historyModel.setStatuses(osm.getStatuses());
    }

	public HistoryModel getHistoryModel() {
		return historyModel;
	}
}
