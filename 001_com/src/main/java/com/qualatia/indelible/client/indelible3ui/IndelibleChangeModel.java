/*
 * Adds a changed flag to ChangeModel. setChanged stores the flag and sends a changed event through
 * the parent's dispatch, which checks the thread. The no-argument constructor uses the MVC factory
 * as the thread checker.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ChangeModel;
import com.qualatia.util.CheckCorrectDispatchThread;

import java.beans.PropertyChangeEvent;

public class IndelibleChangeModel extends ChangeModel
{
	public static final String kChangedPropertyName = "changed";
	private boolean changed;

	public IndelibleChangeModel() 
	{
		super(MVCFactory.getMVCFactory());
		changed = false;
	}
	
	public IndelibleChangeModel(CheckCorrectDispatchThread checker) 
	{
		super(checker);
		changed = false;
	}
	
	protected void setChanged(Object source, boolean newChanged)
	{
		changed = newChanged;
		// The old value is always the inverse of the new one, whatever the flag held before.
		PropertyChangeEvent changedEvent = new PropertyChangeEvent(source, kChangedPropertyName, new Boolean(!newChanged), new Boolean(newChanged));
		fireEventOnCorrectThread(changedEvent);
	}
	
	public boolean isChanged()
	{
		return changed;
	}

}
