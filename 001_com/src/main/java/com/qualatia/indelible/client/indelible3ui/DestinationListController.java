/*
 * Mirrors a DestinationListModel in a list view and tracks the selected entry. setModel schedules
 * a first fill on the UI thread and listens for "destinationsUpdated", after which the list is
 * refilled and the selection is reset.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupDest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DestinationListController
{
	private DestinationListViewIF view;
	private DestinationListModel model;

	public DestinationListController(DestinationListViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(DestinationListModel model)
	{
		this.model = model;
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			public void runTrapped() {
				updateFromModel();				
			}
		});
		model.addPropertyChangeListener("destinationsUpdated", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateFromModel();
				// After an update, a list holding exactly one destination that was already
				// selected at index 0 ends with selection -1. Any other non-empty list selects
				// index 0, and an empty list selects -1.
				if (DestinationListController.this.model.getNumDestinations() > 0)
				{
					if (DestinationListController.this.model.getNumDestinations() == 1 && DestinationListController.this.model.getSelectedDestinationNum() == 0)
					{
						viewSelected(-1);
					}
					else
						viewSelected(0);
				}
				else
				{
					viewSelected(-1);
				}
			}});
	}

	public void updateFromModel()
	{
		// Each model entry overwrites the view entry at the same index, together with its last
		// backup time. View entries past the model's count are then removed.
		for (int curBackupDestNum = 0; curBackupDestNum < model.getNumDestinations(); curBackupDestNum++)
		{
			BackupDest curBackupDest = model.getDestinationAtIndex(curBackupDestNum);
			view.setBackupDestinationAtIndex(curBackupDestNum, curBackupDest, model.getLastBackupTime(curBackupDest));				
		}
		if (view.getNumDestinations() > model.getNumDestinations())
		{
			for (int removeSetNum = model.getNumDestinations(); removeSetNum < view.getNumDestinations(); removeSetNum++)
				view.removeSetAtIndex(removeSetNum);
		}
	}

	public void viewSelected(int memberNum)
	{
		int lastSelected = model.getSelectedDestinationNum();
		// The previous selection is cleared in the view before the model records the new index; a
		// negative last index means nothing was selected.
		if (lastSelected >= 0)
			view.setSelected(lastSelected, false);
		model.setSelectedDestination(memberNum);
		view.setSelected(memberNum, true);
	}

}
