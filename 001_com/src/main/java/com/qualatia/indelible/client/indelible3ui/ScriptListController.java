/*
 * Mediates between a script list view and a ScriptListModel. Add, remove and edit actions read
 * scripts from the view by index and write them into the model. The model's list events redraw the
 * view through updateList. Drag handling hides the dragged panel, moves the script in the model
 * and then reselects it by its identity string.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScriptListController 
{
	private ScriptListViewIF view;
	private ScriptListModel model;
	
	public ScriptListController(ScriptListViewIF newView)
	{
		view = newView;
	}
	public void setModel(ScriptListModel newModel)
	{
		model = newModel;
		// Any list change in the model redraws the whole view list.
		newModel.addPropertyChangeListener(ScriptListModel.kScriptsPropertyName, new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateList();
			}
		});
		// The first fill of the view is posted to the UI thread instead of running on the caller's
		// thread.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				updateList();
			}
		});

	}
	
	public void fileDropped(int panelNum, SingleScriptDisplayViewIF selector, ClientFile droppedFile)
	{
		// The dropped file goes straight to the selector; panelNum is not used.
		selector.setScriptFile(droppedFile);
	}

	public void updateList()
	{
		view.setDisplayList(model.getScripts());
	}
	
	public void addSelected(int targetNum) 
	{
		model.addScript(this, view.getScript(targetNum));
	}
	
	public void removeSelected(int targetNum)
	{
		model.removeScript(this, targetNum);
	}
	
	public void editSelected(int targetNum)
	{
		model.setScript(this, targetNum, view.getScript(targetNum));
	}
	
	public void dropped(int startIndex, int moveToIndex)
	{
		System.out.println("startIndex " + startIndex + " dragged to "+moveToIndex);
		// The moved script is captured before the move so its new index can be found afterwards.
		Script moveSet = model.getScript(startIndex);

		model.moveScript(startIndex, moveToIndex);

		// Stays -1, meaning no selection, when no script matches.
		int newSelectedIndex = -1;
		for (int checkSetNum = 0; checkSetNum < model.getNumberOfScripts(); checkSetNum++)
		{
			// Compares by the identity string rather than by position, since the move shifts
			// indexes.
			if (scriptIDString(model.getScript(checkSetNum)).equals(scriptIDString(moveSet)))
			{
				newSelectedIndex = checkSetNum;
				break;
			}
		}
		model.setSelectedScript(newSelectedIndex);
		
		// -1 clears the hidden panel and the insert slot marker after a drop.
		view.hideMember(-1);
		view.setDragInsertSlot(-1);
	}
	
	/*
	 * Call this when the user has started dragging a panel.  Selects the panel and hides it.
	 */
	public void dragStarted(int panelNum)
	{
		model.setSelectedScript(panelNum);
		view.hideMember(panelNum);
	}
	
	public void dragFinished(int panelNum)
	{
		view.clearHiddenMember();
	}
	
	/**
	 * Joins name, file and hash code, so two scripts with the same name and file still differ when
	 * their hash codes differ.
	 */
	public String scriptIDString(Script curScript)
	{
		return curScript.getName() + curScript.getScriptFile()+curScript.hashCode();
	}
}
