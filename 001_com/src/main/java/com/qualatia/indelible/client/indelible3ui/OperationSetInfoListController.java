/*
 * Keeps a list view of operation sets in step with OperationSetInfoModel and turns list gestures
 * into model calls. setModel registers property and list-data listeners, so model changes come
 * back through update, setAdded, setRemoved or the detail and status methods into the view. User
 * actions (select, duplicate, delete, drag and drop, status click) only change the model and rely
 * on those listeners to redraw. The selected index lives in the model, and the view only mirrors
 * it by highlighting a row. Incremental view edits end with updatesComplete.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

public class OperationSetInfoListController 
{
	private OperationSetInfoListViewIF view;
	private OperationSetInfoModel model;
	private Logger logger = Logger.getLogger(getClass());
	
	public OperationSetInfoListController(OperationSetInfoListViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(OperationSetInfoModel model)
	{
		this.model = model;
		// Set 0 is selected before any listener below is registered, so this controller does not
		// hear that first selection; the full update queued at the end draws the list and its
		// highlight instead.
		model.setSelectedSet(0);	// First set
		model.addPropertyChangeListener("operationSetSet", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				operationSetChanged();
			}
  		});
		
		model.addPropertyChangeListener("operationSetList", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				update();
			}
  		});
		
		model.addPropertyChangeListener("operationSetsChanged", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				update();
			}
  		});
		model.addPropertyChangeListener("changed", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				// A NullPointerException from the detail refresh is logged here instead of
				// escaping the listener; one case is a null destination, where setBackupSetUser is
				// called on null.
				try
				{
					operationSetDetailsChanged();
				}
				catch (NullPointerException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("no destination avalaible. Set is likely being created."));
				}
			}
  		});
		model.addPropertyChangeListener("executionStatusChange", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent)
			{
				updateExecutionStatuses();
			}
		});
		model.addPropertyChangeListener("operationSetUpdated", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				// The event's new value carries the index of the updated set and is unboxed to an
				// int for the view.
				operationSetUpdated((Integer)evt.getNewValue());
			}
  		});
		model.addListDataListener(new ListDataListener() {
			@Override
			public void intervalRemoved(ListDataEvent e) 
			{
				// A removal covering one index is applied to the view directly; a wider interval
				// falls back to rebuilding the whole list.
				if (e.getIndex0() == e.getIndex1())
					setRemoved(e.getIndex0());
				else
					update();
			}
			
			@Override
			public void intervalAdded(ListDataEvent e) 
			{
				if (e.getIndex0() == e.getIndex1())
					setAdded(e.getIndex0());
				else
					update();
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) 
			{
				update();
			}
		});
		
		// The first full draw is queued on the UI thread, after all listeners are in place.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable() {
			
			@Override
			public void runTrapped() 
			{
				update();				
			}
		});
	}
	
	/**
	 * Refreshes one row's content and its scheduled flag, looked up by the set's OID, then
	 * highlights the model's selected row again.
	 */
	protected void operationSetUpdated(Integer updateSet)
	{
		view.updateMember(updateSet);
		view.setScheduled(updateSet, model.isScheduled((OperationSetID) model.getOperationSetAtIndex(updateSet).getOID()));
		view.setSelected(model.getSelectedSetNum(), true);
	}
	
	/**
	 * Copies the detail model's fields into the view row at the model's selected index.
	 */
	public void operationSetDetailsChanged()
	{
		view.setName(model.getSelectedSetNum(), model.getDetailModel().getOperationSetName());
		view.setShortDescription(model.getSelectedSetNum(), model.getDetailModel().getShortDescription());
		view.setLongDescription(model.getSelectedSetNum(), model.getDetailModel().getLongDescription());
		BackupDest destination = model.getDetailModel().getBackupDestination();
		Object sourceObj = null;

		// Synchronize sets take their source from the selection of the synchronize source model;
		// other types use the first item of the backup source list, or none when that list is
		// empty.
		if (model.getDetailModel().getBackupType() != BackupDestOption.BackupDestType.kSynchronize)
		{
			if (model.getDetailModel().getSourceDestinationModel().getBackupSetSourceModel().getNumberOfItems() > 0)
				sourceObj = model.getDetailModel().getSourceDestinationModel().getBackupSetSourceModel().getItemAt(0);
		}
		else
			sourceObj = model.getDetailModel().getSynchronizeSetSourceModel().getSelected();
		if (sourceObj != null)
		{
			// A FileList goes to the FileList overload; a Volume is shown by its root and a
			// ClientFile as itself; any other type ends as a null ClientFile.
			if (sourceObj instanceof FileList)
			{
				FileList sourceFileList = (FileList)sourceObj;
				view.setSource(model.getSelectedSetNum(), sourceFileList);
			}
			else
			{
				ClientFile source = null;
				if (sourceObj instanceof Volume)
					source = ((Volume)sourceObj).getRoot();
				if (sourceObj instanceof ClientFile)
					source = (ClientFile)sourceObj;
				view.setSource(model.getSelectedSetNum(), source);
			}
		}
		else
			view.setSource(model.getSelectedSetNum(), (ClientFile)null);
		try
		{
			// The destination is stamped with the current system user before the view gets it; if
			// the user can't be found, the error is logged and the destination is still shown.
			destination.setBackupSetUser(SystemInfo.getSystemInfo().getUser());
		} catch (UserNotFoundException e1)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
		}
		view.setDestination(model.getSelectedSetNum(), destination);
		view.setSynchronizationSet(model.getSelectedSetNum(), model.getDetailModel().getBackupType() == BackupDestOption.BackupDestType.kSynchronize);

	}
	
	/**
	 * Handles a single-index removal event: the view drops that row and is told the edit is
	 * complete.
	 */
	public void setRemoved(int removeSetNum)
	{
		logger.debug("Set removed at "+removeSetNum);
		dumpList();
		
		view.removeSetAtIndex(removeSetNum);
		view.updatesComplete();
	}
	
	public void setAdded(int addSetIndex)
	{
		logger.debug("Set added at "+addSetIndex);
		dumpList();

		try
		{
			// The row is built from the model set, its execution statuses and its scheduled flag;
			// an IOException while reading the set is logged and leaves the view unchanged.
			OperationSet setAtIndex = model.getSetAtIndex(addSetIndex);
			
			view.addSetAtIndex(addSetIndex, setAtIndex, model.getStatusesForIndex(addSetIndex));
			view.setScheduled(addSetIndex, model.isScheduled((OperationSetID) setAtIndex.getOID()));
			view.updatesComplete();
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}	
	}

	
	/**
	 * Rebuilds the view from the model: every model index is rewritten and unselected, extra view
	 * rows are trimmed, and then the selected row is highlighted.
	 */
	public void update()
	{
		if (model != null)
		{
			try
			{
				for (int curOperationSetNum = 0; curOperationSetNum < model.getNumSets(); curOperationSetNum++)
				{
					OperationSet setAtIndex = model.getSetAtIndex(curOperationSetNum);
					// A null set at an index marks a set still being created; its row shows the
					// creating state and is marked not scheduled.
					if (setAtIndex != null)
					{
						view.setOperationSetAtIndex(curOperationSetNum, setAtIndex, model.getStatusesForIndex(curOperationSetNum));
						view.setScheduled(curOperationSetNum, model.isScheduled((OperationSetID) setAtIndex.getOID()));
					}
					else
					{
						view.setCreatingSetAtIndex(curOperationSetNum);
						view.setScheduled(curOperationSetNum, false);
					}
					view.setSelected(curOperationSetNum, false);
				}
				if (view.getNumSets() > model.getNumSets())
				{
					// Rows are removed from the end downward so lower indices stay valid; with 5
					// view rows and 3 sets, rows 4 and then 3 are removed.
					for (int removeSetNum = view.getNumSets() - 1; removeSetNum >= model.getNumSets(); removeSetNum--)
					{
						view.removeSetAtIndex(removeSetNum);
					}
				}
				view.setSelected(model.getSelectedSetNum(), true);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IOException retrieving sets"));
			}
		}
		// This also runs when no model is set or after an IOException was logged, so the view's
		// batch of edits is still closed.
		view.updatesComplete();
	}
	public void viewSelected(int index)
	{
		model.setSelectedSet(index);
	}
	
	/**
	 * The duplicate becomes the selection; any of the three checked exceptions is logged, and the
	 * selection is left as it was.
	 */
	public void duplicatePressed(int memberNum)
	{
		logger.debug("Prior to duplicating set "+memberNum);
		dumpList();
		try
		{
			int newSetNum = model.duplicateSet(memberNum);
			model.setSelectedSet(newSetNum);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		logger.debug("Duplicated set "+memberNum);
		dumpList();
	}
	
	/**
	 * Clears the highlight on every view row, then highlights the model's selected index.
	 */
	public void operationSetChanged()
	{
		for (int curViewNum = 0; curViewNum < view.getNumSets(); curViewNum++)
			view.setSelected(curViewNum, false);
		view.setSelected(model.getSelectedSetNum(), true);
	}
	
	public void deleteButtonPressed(int deleteSetNum)
	{
		logger.debug("Prior to deleting "+deleteSetNum);
		dumpList();
		
		model.deleteSet(deleteSetNum);
		// Picks a neighbor after the delete: the same index, which now holds the next set, or the
		// last set when the deleted one was last. With 4 sets, deleting index 3 leaves 3, and 3 is
		// not below 3, so index 2 is selected. Selecting -1 first makes the next call set a value
		// different from the current one, even when the same index is chosen again. With no sets
		// left, the selection is not touched.
		if (model.getNumSets() > 0)
		{
			model.setSelectedSet(-1);
			if (deleteSetNum < model.getNumSets())
				model.setSelectedSet(deleteSetNum);
			else
				model.setSelectedSet(model.getNumSets() - 1);
		}
		logger.debug("Deleted set "+deleteSetNum);
		dumpList();
		
	}
	
	/**
	 * The dragged set becomes selected, and its row stays hidden until dragFinished clears it.
	 */
	public void dragStarted(int index)
	{
		model.setSelectedSet(index);
		view.hideMember(index);
	}
	
	public void dragFinished(int index)
	{
		view.clearHiddenMember();
	}
	public void dropped(int startIndex, int moveToIndex)
	{
		// The moved set is captured before the move so its new position can be found afterwards by
		// OID; if no set matches, the selection becomes -1.
		OperationSet moveSet = model.getOperationSetAtIndex(startIndex);
		model.moveSet(startIndex, moveToIndex);
		int newSelectedIndex = -1;
		for (int checkSetNum = 0; checkSetNum < model.getNumSets(); checkSetNum++)

			if (model.getOperationSetAtIndex(checkSetNum).getOID().equals(moveSet.getOID()))
			{
				newSelectedIndex = checkSetNum;
				break;
			}
		model.setSelectedSet(newSelectedIndex);
		operationSetChanged();
	}

	/**
	 * Pushes each set's execution statuses into the matching view row without touching row content
	 * or selection.
	 */
	public void updateExecutionStatuses()
	{
		for (int operationSetNum = 0; operationSetNum < model.getNumSets(); operationSetNum++)
		{
			ExecutionPlanStatus[] curPlanStatuses = model.getStatusesForIndex(operationSetNum);
			view.updateStatusesAtIndex(operationSetNum, curPlanStatuses);
		}
	}
	/**
	 * Logs each set on its own line and marks the selected one with a star, e.g. "*2 : Docs" for a
	 * selected set named Docs at index 2; does nothing unless debug logging is enabled.
	 */
	void dumpList()
	{
		if (logger.isDebugEnabled())
		{
			int selectedIndex = model.getSelectedSetNum();
			for (int operationSetNum = 0; operationSetNum < model.getNumSets(); operationSetNum++)
			{
				OperationSet curSet = model.getOperationSetAtIndex(operationSetNum);
				String outString;
				if (operationSetNum == selectedIndex)
					outString = "*";
				else
					outString = " ";
				// The set being created is not stored yet, so the model has none at its index
				outString = outString + operationSetNum + " : "+(curSet != null ? curSet.getName() : "(being created)");
				logger.debug(outString);
			}
			if (selectedIndex < 0)
				logger.debug("No selected set");
		}
	}

	/**
	 * Opens the history only for a valid status: with 3 statuses, statusNum 0 to 2 is shown, while
	 * 3, -1 or a null array is ignored.
	 */
	public void statusSelected(int index, int statusNum)
	{
		ExecutionPlanStatus[] curPlanStatuses = model.getStatusesForIndex(index);
		if (curPlanStatuses != null && statusNum >= 0 && curPlanStatuses.length > statusNum)
		{
			ExecutionPlanStatus showStatus = curPlanStatuses[statusNum];
			MVCFactory.getMVCFactory().showHistoryForStatus(showStatus);
		}
	}
}
