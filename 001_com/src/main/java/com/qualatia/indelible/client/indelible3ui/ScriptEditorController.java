/*
 * Keeps the script editor dialog in step with its model: each changed event refreshes every field,
 * and argument edits, deletes and the abort-on-failure toggle go straight into the model. The
 * script name is copied from the view only when OK is pressed.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScriptEditorController
{
	private ScriptEditorModel model;
	private ScriptEditorViewIF view;
	
	public ScriptEditorController(ScriptEditorViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(ScriptEditorModel model)
	{
		this.model = model;
		model.addPropertyChangeListener("changed", new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent arg0)
			{
				updateFromModel();
			}
			
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				updateFromModel();
			}
		});
	}

	public void updateFromModel()
	{
		view.setScriptFile(model.getScriptFile());
		view.setScriptName(model.getScriptName());
		ArgumentListModel alm = model.getArgumentListModel();
		// With no argument list model the view gets no arguments, only the trailing blank row.
		String arguments[] = alm != null ? alm.getArguments() : new String[0];
		for (int index = 0; index < arguments.length; index++)
		{
			view.setArgument(index, arguments[index]);
		}
		// Keeps exactly one blank row after the arguments, e.g. with 2 arguments and 4 rows, 4 > 3
		// so the view is trimmed to 2 rows and row 2 is then set blank.
		if (view.getNumberOfArguments() > arguments.length+1)
			view.trimArguments(arguments.length);
		view.setArgument(arguments.length, "");
		view.setAbortOnScriptFailureButton(model.isAbortOnFailure());
	}

	public void okButtonPressed()
	{
		model.setScriptName(view.getScriptName());
		view.notifyParentOK();
	}

	public void cancelButtonPressed()
	{
		view.notifyParentCancel();
	}

	public void argumentModified(int argumentIndex, String newValue)
	{
		ArgumentListModel alm = model.getArgumentListModel();
		alm.setArgument(this, argumentIndex, newValue);
	}

	public void deleteButtonPressed(int index)
	{
		ArgumentListModel alm = model.getArgumentListModel();
		alm.deleteArgument(this, index);
		view.endEditing();
	}

	public void abortOnScriptFailureButtonPressed()
	{
		model.setAbortOnFailure(view.abortOnScriptFailureButtonIsSet());
	}
}
