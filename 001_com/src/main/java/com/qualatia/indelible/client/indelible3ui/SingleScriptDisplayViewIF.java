/*
 * Declares a view that shows one Script with its file, name and arguments and lets the user choose
 * or drop a file. It takes an AddRemoveEditTarget and a panel number through setTarget, and has
 * add, remove and edit actions, most of which take an index.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

public interface SingleScriptDisplayViewIF 
{
	public void addSelected();
	
	public void setTarget(AddRemoveEditTarget target, int panelNum);
	
	public int getPanelNum();

	public void setScript(Script script);

	public void showScriptView(boolean showScript);

	public ClientFile chooseFile();

	public void setScriptFile(ClientFile scriptFile);

	public void setScriptName(String scriptName);
	
	public void setArguments(String[] args);

	public Script getScript();

	public void addSelected(int index);

	public void removeSelected(int index);

	public void editSelected(int index);

	public void fileDropped(ClientFile clientFile);

}
