/*
 * Holds one script's name, file, ordered arguments and abort-on-failure flag, and fires a property
 * change for each edit. It is loaded with setFromScript and read back through getScript, which
 * builds a new Script on every call. Argument edits mark the model changed, but the name and file
 * setters only fire events and recheck savability. Savability needs both the file and the name to
 * be non-null.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

import java.io.File;
import java.util.ArrayList;

public class ScriptInfoModel extends IndelibleChangeModel 
{
	public static final String kScriptFilePropertyName = "scriptFile";
	public static final String kScriptNamePropertyName = "scriptName";
	public static final String kSavablePropertyName = "savable";
	public static final String kAbortOnFailurePropertyName = "abortOnFailure";
	
	private String scriptName;
	private ClientFile scriptFile;
	/**
	 * Ordered script arguments; getArguments hands out this same list, so edits made through it
	 * fire no events.
	 */
	private ArrayList<String> arguments;
	private boolean abortOnFailure;

	public ScriptInfoModel()
	{
		arguments = new ArrayList<String>();
	}

	public void setFromScript(Script inScript)
	{
		setScriptFile(inScript.getScriptFile());
		setScriptName(inScript.getName());
		String[] scriptArgs = (String[])inScript.getProperty("arguments");
		// Removes from the last index down to 0, so each index stays valid as the list shrinks;
		// each removal marks the model changed, which the final setChanged(false) undoes.
		for (int argNum = arguments.size() - 1; argNum >= 0; argNum--)
			removeArgument(argNum);
		if (scriptArgs != null)
		{
			for (int argNum = 0; argNum < scriptArgs.length; argNum++)
			{
				// The list is empty at this point, so each setArgument call appends in order.
				setArgument(argNum, scriptArgs[argNum]);
			}
		}
		setAbortOnFailure(inScript.isAbortOnError());
		setChanged(this, false);
	}
	
	public Script getScript()
	{
		// The name and file are passed through as they are, null included; the arguments go into
		// the "arguments" property.
		Script returnScript = new Script(scriptName, scriptFile);
		String [] scriptArguments = new String[arguments.size()];
		// toArray fills the presized array in list order; for [a, b] the property becomes a
		// two-element array {a, b}.
		scriptArguments = arguments.toArray(scriptArguments);
		returnScript.setProperty("arguments", scriptArguments);
		returnScript.setAbortOnError(isAbortOnFailure());
		return returnScript;
	}
	
	public ClientFile getScriptFile()
	{
		return scriptFile;
	}
	
	public void setScriptFile(ClientFile scriptFile)
	{
		File oldScriptFile = this.scriptFile;
		this.scriptFile = scriptFile;
		firePropertyChange(this, kScriptFilePropertyName, oldScriptFile, scriptFile);
		checkSavable();
		// A null or empty name is filled from the file's name, so choosing a file alone makes the
		// model savable.
		if (scriptFile != null && (scriptName == null || scriptName.equals("")))
		{
			setScriptName(scriptFile.getName());
		}
	}
	
	public String getScriptName()
	{
		return scriptName;
	}
	
	public void setScriptName(String scriptName)
	{
		String oldScriptName = this.scriptName;
		this.scriptName = scriptName;
		firePropertyChange(this, kScriptNamePropertyName, oldScriptName, scriptName);
		checkSavable();
	}
	
	public boolean isSavable()
	{
		if (scriptFile != null && scriptName != null)
			return true;
		return false;
	}
	
	private void checkSavable()
	{
		if (scriptFile != null && scriptName != null)
				firePropertyChange(this, kSavablePropertyName, false, true);
		else
			firePropertyChange(this, kSavablePropertyName, true, false);
	}
	
	public void setArgument(int position, String newValue)
	{
		// A position at or past the end appends instead of padding; with two arguments,
		// setArgument(5, x) puts x at index 2. A negative position reaches ArrayList.set and
		// throws.
		if (position < arguments.size())
			arguments.set(position, newValue);
		else
			arguments.add(newValue);
		firePropertyChange(this, "arguments", false, true);
		setChanged(this, true);
	}
	
	public String getArgument(int position)
	{
		return arguments.get(position);
	}
	
	public void removeArgument(int position)
	{
		// Positions at or past the end are ignored; a negative one reaches ArrayList.remove and
		// throws.
		if (position < arguments.size())
		{
			arguments.remove(position);
			firePropertyChange(this, "arguments", false, true);
			setChanged(this, true);
		}
	}
	
	public void moveArgumentUp(int position)
	{
		// Swaps the entry with the one before it; position 0 or past the end does nothing. [a, b,
		// c] with position 2 becomes [a, c, b].
		if (position > 0 && position < arguments.size())
		{
			String arg1 = arguments.get(position);
			String arg2 = arguments.get(position - 1);
			
			arguments.set(position, arg2);
			arguments.set(position-1, arg1);
			firePropertyChange(this, "arguments", false, true);
			setChanged(this, true);
		}
	}
	public void moveArgumentDown(int position)
	{
		// Swaps the entry with the one after it; the last index does nothing. [a, b, c] with
		// position 0 becomes [b, a, c].
		if (position >= 0 && position < arguments.size() - 1)
		{
			String arg1 = arguments.get(position);
			String arg2 = arguments.get(position + 1);
			
			arguments.set(position, arg2);
			arguments.set(position + 1, arg1);
			firePropertyChange(this, "arguments", false, true);
			setChanged(this, true);
		}
	}
	
	public int getNumberOfArguments()
	{
		return arguments.size();
	}
	
	public void reset()
	{
		arguments.clear();
		File oldScriptFile = scriptFile;
		String oldScriptName = scriptName;
		scriptFile = null;
		// The name becomes empty, not null, so after reset the model is unsavable only because the
		// file is null.
		scriptName = "";
		firePropertyChange(this, kScriptFilePropertyName, oldScriptFile, scriptFile);
		firePropertyChange(this, kScriptNamePropertyName, oldScriptName, scriptName);
		firePropertyChange(this, "arguments", false, true);
		setChanged(this, false);
		checkSavable();
	}
	public boolean isAbortOnFailure() {
		return abortOnFailure;
	}
	public void setAbortOnFailure(boolean abortOnFailure) {
		boolean oldAbortOnFailure = this.abortOnFailure;
		this.abortOnFailure = abortOnFailure;
		// Fires an event but, unlike the argument edits, does not mark the model changed.
		firePropertyChange(this, kAbortOnFailurePropertyName, oldAbortOnFailure, abortOnFailure);
	}
	public ArrayList<String> getArguments() {
		return arguments;
	}
}
