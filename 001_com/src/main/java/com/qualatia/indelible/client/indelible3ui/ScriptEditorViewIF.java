/*
 * Contract for a script editor view: the controller pushes the model, file, name, arguments and
 * abort flag into it and reads the edited values back.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;

public interface ScriptEditorViewIF 
{
	public void setModel(ScriptEditorModel infoModel);
	public void setScriptFile(ClientFile selectedFile);
	public void setScriptName(String scriptName);
	public String getScriptName();
	public void notifyParentOK();
	public void notifyParentCancel();
	public void setArgument(int inArgNum, String newValue);
	/**
	 * Paired with setArgument so the view's argument rows can be cut back to a given count.
	 */
	public void trimArguments(int firstUnusedArg);
	public int getNumberOfArguments();
	public void endEditing();
	
	public boolean abortOnScriptFailureButtonIsSet();
	public void setAbortOnScriptFailureButton(boolean abortOnError);
}
