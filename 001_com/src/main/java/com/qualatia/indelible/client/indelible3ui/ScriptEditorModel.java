/*
 * Holds the editable state of one script for an editor: its name, file, argument list and
 * abort-on-failure flag. Each setter fires a property change, and the name and file setters also
 * mark the model changed. An ArgumentListModel holds the arguments on platforms other than
 * Windows, and its "changed" events feed this model's changed flag. getScript returns the stored
 * script while one is held. Any setChanged with true clears it, and getScript then builds a new
 * Script from the fields. Savability needs both the file and the name to be non-null.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.scripting.Script;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class ScriptEditorModel extends IndelibleChangeModel 
{
	/**
	 * Property names passed to firePropertyChange so listeners can subscribe to one field at a
	 * time.
	 */
	public static final String kScriptFilePropertyName = "scriptFile";
	public static final String kScriptNamePropertyName = "scriptName";
	public static final String kSavablePropertyName = "savable";
	public static final String kAbortOnFailurePropertyName = "abortOnFailure";
	
	private String scriptName;
	private ClientFile scriptFile;
	private ArgumentListModel argumentListModel;
	private boolean abortOnFailure;
	/**
	 * Script held by setFromScript; any setChanged(..., true) sets it to null, after which
	 * getScript builds a fresh Script from the fields.
	 */
	private Script script;

	public ScriptEditorModel()
	{
		this(null);
	}
	public ScriptEditorModel(Script baseScript)
	{
	    // The argument list model is not created on Windows. getScript also copies arguments
	    // only where it exists.
	    if (SystemInfo.getSystemInfo().getOSType() != OSType.kWindows)
	    {
	        argumentListModel = new ArgumentListModel();
	        argumentListModel.addPropertyChangeListener("changed", new PropertyChangeListener()
	        {
	        	public void propertyChange(PropertyChangeEvent evt)
	        	{
	        		// Keeps the argument list's own event source and new value, so an edit there
	        		// also clears the held script through the override below.
	        		setChanged(evt.getSource(), (Boolean)evt.getNewValue());
	        	}
	        });
	    }
	    if (baseScript != null)
	    	setFromScript(baseScript);
	    else
	    	script = null;
	}

	public void setFromScript(Script inScript)
	{
		this.script = inScript;
		setScriptFile(inScript.getScriptFile());
		setScriptName(inScript.getName());
		// Arguments are stored in the script's property map under "arguments"; when that entry is
		// absent the list stays empty after the clear.
		String[] scriptArgs = (String[])inScript.getProperty("arguments");
		if (argumentListModel != null)
			argumentListModel.clear();
		if (scriptArgs != null && argumentListModel != null)
		{
			for (int argNum = 0; argNum < scriptArgs.length; argNum++)
			{
				argumentListModel.setArgument(this, argNum, scriptArgs[argNum]);
			}
		}
		setAbortOnFailure(inScript.isAbortOnError());
		// Ends with changed set to false so a freshly loaded script does not count as edited, even
		// though the setters above each marked it changed.
		setChanged(this, false);
	}
	
	public Script getScript()
	{
		if (script != null)
			return script;
		
		// No Script can be built without a file, so callers get null rather than a partial script.
		if (scriptFile == null)
			return null;
		Script returnScript = new Script(scriptName, scriptFile);
		if (SystemInfo.getSystemInfo().getOSType() != OSType.kWindows)
		{
		    // Copies the arguments by index into an array of the same length; three arguments give
		    // a three-element array stored under "arguments".
		    String [] scriptArguments = new String[argumentListModel.getNumArguments()];
		    for (int curArgNum = 0; curArgNum < argumentListModel.getNumArguments(); curArgNum++)
		    {
		        scriptArguments[curArgNum] = argumentListModel.getArgument(curArgNum);
		    }
		    returnScript.setProperty("arguments", scriptArguments);
		}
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
		// A null or empty name is filled from the file's name, so choosing a file alone is enough
		// to make the model savable.
		if (scriptFile != null && (scriptName == null || scriptName.equals("")))
		{
			setScriptName(scriptFile.getName());
		}
		setChanged(this, true);
	}

	@Override
	protected void setChanged(Object source, boolean newChanged)
	{
		// Only a change to true drops the held script; clearing the flag leaves it in place.
		if (newChanged)
		{
			this.script = null;
		}
		super.setChanged(source, newChanged);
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
		setChanged(this, true);
	}
	
	public boolean isSavable()
	{
		// An empty name still counts; only a null name or file makes the model unsavable.
		if (scriptFile != null && scriptName != null)
			return true;
		return false;
	}
	
	private void checkSavable()
	{
		// Fires with fixed old and new values rather than the previous savable state.
		if (scriptFile != null && scriptName != null)
				firePropertyChange(this, kSavablePropertyName, false, true);
		else
			firePropertyChange(this, kSavablePropertyName, true, false);
	}
	
	public void reset()
	{
		if (argumentListModel != null)
			argumentListModel.clear();
		File oldScriptFile = scriptFile;
		String oldScriptName = scriptName;
		scriptFile = null;
		// The name becomes empty, not null, so after reset the model is unsavable only because the
		// file is null.
		scriptName = "";
		firePropertyChange(this, kScriptFilePropertyName, oldScriptFile, scriptFile);
		firePropertyChange(this, kScriptNamePropertyName, oldScriptName, scriptName);
		// A generic "arguments" event tells listeners the argument list was cleared.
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
		// Unlike the name and file setters, this does not mark the model changed.
		firePropertyChange(this, kAbortOnFailurePropertyName, oldAbortOnFailure, abortOnFailure);
	}
	
	public ArgumentListModel getArgumentListModel()
	{
	    return argumentListModel;
	}
	
}
