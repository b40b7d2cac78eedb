/*
 * Manages one script panel in a numbered set of panels: it shows the current script in the view
 * and reports add, remove and edit to a target by this panel's number. New scripts come from a
 * chosen or dropped file, edits go through the script editor dialog, and the script is replaced
 * only when that dialog returns true. setTarget must be called before add, remove or edit, since
 * they call the target.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.scripting.Script;

public class ScriptDisplayController
{
	private Script script;
	private ScriptDisplayViewIF view;
	private AddRemoveEditTarget target;
	private int panelNum;
	
	public ScriptDisplayController(ScriptDisplayViewIF view)
	{
		this.view = view;
	}

	public void setTarget(AddRemoveEditTarget target, int targetNum)
	{
		this.target = target;
		this.panelNum = targetNum;
	}
	
	public void setScript(Script script)
	{
		this.script = script;
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			@Override
			public void runTrapped()
			{
				updateFromScript();
			}
			
		});
	}
	
	public Script getScript()
	{
		return script;
	}

	public void addButtonSelected()
	{
		ClientFile scriptFile = view.chooseFile();
		if (scriptFile != null)
			scriptFileAdded(scriptFile);
	}

	public void scriptFileAdded(ClientFile scriptFile)
	{
		ScriptEditorModel editorModel = new ScriptEditorModel();
		editorModel.setScriptFile(scriptFile);
		if (MVCFactory.getMVCFactory().showScriptEditorDialog(editorModel))
		{
			script = editorModel.getScript();
			updateFromScript();
			// The target is told only after the script and view are updated.
			target.addSelected(panelNum);
		}
		
	}
	public void removeSelected()
	{
		target.removeSelected(panelNum);
	}
	public void editSelected()
	{
		ScriptEditorModel editorModel = new ScriptEditorModel();
		editorModel.setFromScript(script);
		if (MVCFactory.getMVCFactory().showScriptEditorDialog(editorModel))
		{
			script = editorModel.getScript();
			updateFromScript();
			target.editSelected(panelNum);
		}
	}
	
	public void updateFromScript()
	{
		// A null script hides the script view instead of showing empty fields.
		if (script == null)
			view.showScriptView(false);
		else
		{
			view.setScriptFile(script.getScriptFile());
			view.setScriptName(script.getName());
			view.setArguments(script.getArguments());
			view.showScriptView(true);
		}
	}

	public int getPanelNum()
	{
		return this.panelNum;
	}

	public AddRemoveEditTarget getTarget()
	{
		return this.target;
	}

	public void fileDropped(ClientFile droppedFile)
	{
		scriptFileAdded(droppedFile);
	}
}
