/*
 * Specializes the script panel for use inside a list. The indexed add, remove and edit calls are
 * passed to the target held by the controller. The plain addSelected acts like a press of the
 * panel's own Add button.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.SingleScriptDisplayViewIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

import org.eclipse.swt.widgets.Composite;

/**
 * A script panel of a list: its actions go to the list it is bound to with setTarget.
 */
public class SingleScriptDisplayView extends ScriptDisplayView implements SingleScriptDisplayViewIF
{
	public SingleScriptDisplayView(Composite parent)
	{
		super(parent);
	}

	public void addSelected()
	{
		controller.addButtonSelected();
	}

	public Script getScript()
	{
		return controller.getScript();
	}

	public void addSelected(int index)
	{
		// Needs setTarget to have run first, since the controller's target is used without a
		// check.
		controller.getTarget().addSelected(index);
	}

	public void removeSelected(int index)
	{
		controller.getTarget().removeSelected(index);
	}

	public void editSelected(int index)
	{
		controller.getTarget().editSelected(index);
	}

	public void fileDropped(ClientFile clientFile)
	{
		controller.fileDropped(clientFile);
	}
}
