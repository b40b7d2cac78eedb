/*
 * Drives a read-only list of upcoming schedule events: it mirrors the list model into the view and
 * turns remove and edit requests into changes to the owning operation set's schedule. Both
 * requests find that set through the first execution action of the event's plan. setModel must run
 * before the other methods, since they read the model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.oid.ObjectID;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScheduleEventInfoListController
{
	private ScheduleEventInfoListViewIF view;
	private ScheduleEventInfoListModel model;
	
	public ScheduleEventInfoListController(ScheduleEventInfoListViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(final ScheduleEventInfoListModel model)
	{
		this.model = model;
		// Refreshes the view on each eventList change, and once right away on the UI thread so
		// events already in the model are shown.
		model.addPropertyChangeListener(ScheduleEventInfoListModel.kEventListPropertyName, new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent arg0)
			{
				updateList();
			}
			
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				updateList();				
			}
		});
	}

	public void addSelected()
	{
	}
	
	public void updateList() 
	{		
		view.setDisplayList(model.getEventList());		
	}

	public void removeSelected(int targetNum)
	{
		ScheduleEventInfo removeInfo = model.getEventAtIndex(targetNum);
		// Only the first execution action decides the owning set; an action that is neither backup
		// nor synchronization, or that has a null set, leaves the ID null and the request does
		// nothing.
		ExecutionAction<?> firstAction = removeInfo.getPlan().getExecutionAction(0);
		ObjectID operationSetID = null;
		if (firstAction instanceof BackupExecutionAction)
		{
			BackupSet backupSet = ((BackupExecutionAction)firstAction).getBackupSet();
			if (backupSet != null)
				operationSetID = backupSet.getOID();
		}
		if (firstAction instanceof SynchronizationExecutionAction)
		{
			SynchronizationSet synchronizationSet = ((SynchronizationExecutionAction)firstAction).getSynchronizationSet();
			if (synchronizationSet != null)
				operationSetID = synchronizationSet.getOID();
		}
		if (operationSetID != null)
		{
			// Switches to the owning set's schedule view before reading the main view's schedule
			// list model, which the loop below then edits.
			MVCFactory.getMVCFactory().switchToScheduleViewForSet(operationSetID);
			ScheduleEventListModel scheduleListModel = MVCFactory.getMVCFactory().getMainViewModel().getOperationSetInfoModel().getScheduleListModel();

			ScheduleEvent	removeEvent = removeInfo.getEvent();
			// Removes only the first event that equals this one; if none matches, nothing is
			// removed.
			for (int checkEventNum = 0; checkEventNum < scheduleListModel.getNumEvents(); checkEventNum++)
			{
				ScheduleEvent checkEvent = scheduleListModel.getEventAtIndex(checkEventNum);
				if (checkEvent.equals(removeEvent))
				{
					scheduleListModel.removeEvent(checkEventNum);
					break;
				}
			}
		}
		
	}

	public void editSelected(int targetNum)
	{
		ScheduleEventInfo editInfo = model.getEventAtIndex(targetNum);
		ExecutionAction<?> firstAction = editInfo.getPlan().getExecutionAction(0);
		ObjectID operationSetID = null;
		if (firstAction instanceof BackupExecutionAction)
		{
			BackupSet backupSet = ((BackupExecutionAction)firstAction).getBackupSet();
			if (backupSet != null)
				operationSetID = backupSet.getOID();
		}
		if (firstAction instanceof SynchronizationExecutionAction)
		{
			SynchronizationSet synchronizationSet = ((SynchronizationExecutionAction)firstAction).getSynchronizationSet();
			if (synchronizationSet != null)
				operationSetID = synchronizationSet.getOID();
		}
		if (operationSetID != null)
		{
			ScheduleEvent editEvent = editInfo.getEvent();
			// Editing is handed to the factory with the set ID and the event; this list's own
			// model is not changed here.
			MVCFactory.getMVCFactory().editScheduleForSet(operationSetID, editEvent);
		}
	}

}
