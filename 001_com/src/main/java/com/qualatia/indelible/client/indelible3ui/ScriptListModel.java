/*
 * Keeps an ordered list of scripts and a selected index for a list editor. Each change to the list
 * fires kScriptsPropertyName and marks the model changed, except reset, which clears the changed
 * flag. Scripts can be appended, inserted at a row, replaced, removed or moved by index. Null
 * scripts are rejected with IllegalArgumentException by addScript and setScript, but setScripts
 * copies its array as it is.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.scripting.Script;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class ScriptListModel extends IndelibleChangeModel 
{
	/**
	 * Fired for any list change, not only when the count changes; listeners redraw the whole list
	 * on it.
	 */
	public static final String kScriptsPropertyName = "numberOfScripts";
	public static final String kEditablePropertyName = "editable";
	public static final String kSelectedScriptNumProperty = "selectedScriptNum";
	
	protected ArrayList<Script> scripts;
	protected boolean editable;
	
	PropertyChangeListener editorChangeListener;
	/**
	 * -1 means no script is selected.
	 */
	private int selectedScriptNum = -1;

	public ScriptListModel()
	{
		scripts = new ArrayList<Script>();
		editorChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setChanged(evt.getSource(), true);
			}
		};
	}

	public synchronized void addScript(Object source, Script addScript)
	{
		if (addScript == null)
			throw new IllegalArgumentException("Can't add a null script");
		scripts.add(addScript);
		firePropertyChange(source, kScriptsPropertyName, false, true);
		setChanged(source, true);
	}
	
	public synchronized Script[] getScripts()
	{
		// Returns a new array, so callers cannot change the list through it.
		return scripts.toArray(new Script[scripts.size()]);
	}
	
	public synchronized void setScripts(Object source, Script [] newScripts)
	{
		scripts.clear();
		for (int curScriptNum = 0; curScriptNum < newScripts.length; curScriptNum++)
			scripts.add(newScripts[curScriptNum]);
		firePropertyChange(source, kScriptsPropertyName, false, true);
		setChanged(source, true);
	}
	
	public Script getScript(int scriptNum)
	{
		// Out-of-range indexes, negative ones included, return null instead of throwing.
		if (scriptNum < 0 || scriptNum > scripts.size() - 1)
			return null;
		return scripts.get(scriptNum);
	}
	
	public synchronized void removeScript(Object source, int scriptNum)
	{
		// Unlike getScript, a bad index reaches ArrayList.remove and throws.
		scripts.remove(scriptNum);
		firePropertyChange(source, kScriptsPropertyName, false, true);
		setChanged(source, true);
	}
	
	
	
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		boolean oldEditable = this.editable;
		this.editable = editable;
		firePropertyChange(this, kEditablePropertyName, oldEditable, editable);
	}

	/**
	 * Removes the script at the position; positions at or past the end are ignored.
	 */
	public void removeArgument(int position)
	{
		if (position < scripts.size())
		{
			scripts.remove(position);
			firePropertyChange(this, kScriptsPropertyName, false, true);
			setChanged(this, true);
		}
	}
	
	public int getNumberOfScripts()
	{
		return scripts.size();
	}
	
	public void reset()
	{
		scripts.clear();
		firePropertyChange(this, kScriptsPropertyName, false, true);
		setChanged(this, false);
	}
	
	public void addScript(Script curScript, int rowNum) {
		if (curScript == null)
			throw new IllegalArgumentException("cannot add a null script");
		// Rows at or past the end append rather than insert.
		if (rowNum < scripts.size())
			scripts.add(rowNum, curScript);
		else
			scripts.add(curScript);
		firePropertyChange(this, kScriptsPropertyName, false, true);
		setChanged(this, true);
	}
	
	public void setScript(ScriptListController scriptListController, int targetNum, Script script) 
	{
		if (script == null)
			throw new IllegalArgumentException("cannot add a null script");
		// The controller argument is not used; a bad index reaches ArrayList.set and throws.
		scripts.set(targetNum, script);
		firePropertyChange(this, kScriptsPropertyName, false, true);
		setChanged(this, true);
	}
	
	public void setSelectedScript(int scriptNum) 
	{
		int oldSelectedScriptNum = this.selectedScriptNum;
		this.selectedScriptNum = scriptNum;
		// Uses the overload without a source argument, unlike the other setters here.
		firePropertyChange(kSelectedScriptNumProperty, oldSelectedScriptNum, scriptNum);
	}
	public int getSelectedScriptNum() 
	{
		return selectedScriptNum;
	}
	
	public void moveScript(int startIndex, int moveToIndex)
	{
		if (startIndex == moveToIndex)	// No movement at all
			return;
		// moveToIndex is the slot to insert before, counted while the script is still in the list;
		// with [a, b, c, d], moving 0 to 3 becomes 2, and removing a then inserting gives [b, c,
		// a, d]. Moving 3 to 1 needs no shift and gives [a, d, b, c].
		if (moveToIndex > 0 && moveToIndex > startIndex)
			moveToIndex--;	// Shift the index of the drop candidate to account for the fact that we're removing an element
		Script moveScript = scripts.get(startIndex);
		scripts.remove(startIndex);
		scripts.add(moveToIndex, moveScript);
		firePropertyChange(this, kScriptsPropertyName, false, true);
		setChanged(this, true);
	}
}
