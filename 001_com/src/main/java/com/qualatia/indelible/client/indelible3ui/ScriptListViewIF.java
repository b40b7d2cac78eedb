/*
 * Contract for a script list view: the controller sets its display list, reads scripts by panel
 * index and drives the drag feedback.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.scripting.Script;

public interface ScriptListViewIF extends AddRemoveEditTarget
{

	public void addEmptyMember();

	public void setDisplayList(Script [] scripts);

	public void setModel(ScriptListModel curModel);

	public Script getScript(int targetNum);

	/**
	 * The controller passes -1 here and to setDragInsertSlot once a drop ends.
	 */
	public void hideMember(int panelNum);

	public void setDragInsertSlot(int panelNum);

	public void clearHiddenMember();

	
}
