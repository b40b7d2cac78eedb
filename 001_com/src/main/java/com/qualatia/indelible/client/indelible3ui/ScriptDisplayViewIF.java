/*
 * Declares the view for one script panel: it takes its target and panel number, shows or hides the
 * script details, lets the user choose a file, and shows a script's name, file and arguments.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

public interface ScriptDisplayViewIF
{

	public abstract void setTarget(AddRemoveEditTarget selectedTarget, int selectedPanel);

	public abstract int getPanelNum();

	public abstract void showScriptView(boolean b);

	public abstract ClientFile chooseFile();

	public abstract void setScript(Script script);

	public abstract void setScriptName(String name);

	public abstract void setScriptFile(ClientFile scriptFile);

	public abstract void setArguments(String[] arguments);

}
