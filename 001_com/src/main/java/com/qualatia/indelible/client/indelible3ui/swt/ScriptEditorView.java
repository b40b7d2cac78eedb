/*
 * Runs a modal dialog for editing one script: a read-only file path, an editable name, a grid of
 * argument rows each with a delete button, and an abort-on-failure checkbox. Every edit and button
 * press is forwarded to ScriptEditorController, which receives the model through setModel and
 * writes values back through the setters. Two flags keep the two directions apart: updating
 * silences the Modify listeners while the view writes text itself, and nameEdited stops a later
 * setScriptName from overwriting a name the user typed. open blocks in the modal loop until
 * notifyParentOK or notifyParentCancel disposes the shell, then returns the flag they set.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScriptEditorController;
import com.qualatia.indelible.client.indelible3ui.ScriptEditorModel;
import com.qualatia.indelible.client.indelible3ui.ScriptEditorViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.ClientFile;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a script's name, arguments (one row each plus a blank row for a new one) and its
 * abort-on-failure flag. open() returns true for OK.
 */
public class ScriptEditorView implements ScriptEditorViewIF
{
	private ScriptEditorController controller;
	Shell shell;
	private Label file;
	Text name;
	private Composite argumentArea;
	ArrayList<Text> arguments = new ArrayList<Text>();
	private ArrayList<Button> deleteButtons = new ArrayList<Button>();
	Button abortOnFailure, okButton, cancelButton;
	/**
	 * nameEdited turns true on the first user change to the name; updating is true only while this
	 * class sets text itself; ok is what open returns.
	 */
	private boolean nameEdited, updating, ok;

	public ScriptEditorView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Internationalization.__("Script"));
		// Stores this view on the shell, so code holding only the Shell can reach it.
		shell.setData(this);
		shell.setLayout(new GridLayout(2, false));
		controller = new ScriptEditorController(this);
		new Label(shell, SWT.NONE).setText(Internationalization.__("Script:"));
		file = new Label(shell, SWT.NONE);
		file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(shell, SWT.NONE).setText(Internationalization.__("Name:"));
		name = new Text(shell, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		name.addListener(SWT.Modify, e ->
		{
			// Programmatic writes from setScriptName do not count as user edits.
			if (!updating)
				nameEdited = true;
			// OK is enabled only while the name has non-blank text, so a name of two spaces
			// disables it.
			okButton.setEnabled(name.getText().trim().length() > 0);
		});
		Label argumentsLabel = new Label(shell, SWT.NONE);
		argumentsLabel.setText(Internationalization.__("Arguments:"));
		argumentsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		argumentArea = new Composite(shell, SWT.NONE);
		argumentArea.setLayout(new GridLayout(2, false));
		argumentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		abortOnFailure = new Button(shell, SWT.CHECK);
		abortOnFailure.setText(Internationalization.__("Stop the set if the script fails"));
		abortOnFailure.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		abortOnFailure.addListener(SWT.Selection, e -> controller.abortOnScriptFailureButtonPressed());
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(Internationalization.__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		okButton = new Button(buttons, SWT.PUSH);
		okButton.setText(Internationalization.__("OK"));
		okButton.addListener(SWT.Selection, e -> controller.okButtonPressed());
		shell.setDefaultButton(okButton);
	}

	public boolean open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		// Stays false when the window is closed from its title bar, since only notifyParentOK sets
		// it to true.
		return ok;
	}

	public void setModel(ScriptEditorModel infoModel)
	{
		controller.setModel(infoModel);
	}

	public void setScriptFile(ClientFile selectedFile)
	{
		if (!file.isDisposed())
			file.setText(selectedFile == null ? "" : selectedFile.getAbsolutePath());
	}

	/**
	 * A name the user has typed is kept until OK copies it to the model.
	 */
	public void setScriptName(String scriptName)
	{
		if (name.isDisposed() || nameEdited)
			return;
		// The updating flag keeps the listener from marking the name as user-edited, while the OK
		// button state is still refreshed.
		updating = true;
		name.setText(scriptName == null ? "" : scriptName);
		updating = false;
	}

	public String getScriptName()
	{
		return name.getText();
	}

	public void notifyParentOK()
	{
		ok = true;
		shell.dispose();
	}

	public void notifyParentCancel()
	{
		ok = false;
		shell.dispose();
	}

	public void setArgument(int inArgNum, String newValue)
	{
		if (shell.isDisposed())
			return;
		// Creates rows lazily until inArgNum exists: with no rows, setArgument(2, x) builds rows
		// 0, 1 and 2. Each row's listeners capture their own index, which stays valid because rows
		// are only ever removed from the end.
		while (arguments.size() <= inArgNum)
		{
			final int argNum = arguments.size();
			final Text argument = new Text(argumentArea, SWT.BORDER);
			argument.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			argument.addListener(SWT.Modify, e ->
			{
				if (!updating)
					controller.argumentModified(argNum, argument.getText());
			});
			Button delete = new Button(argumentArea, SWT.PUSH);
			delete.setText("-");
			delete.addListener(SWT.Selection, e -> controller.deleteButtonPressed(argNum));
			arguments.add(argument);
			deleteButtons.add(delete);
		}
		Text argument = arguments.get(inArgNum);
		// Skips the write when the text already matches; a null newValue never matches and becomes
		// an empty row.
		if (!argument.getText().equals(newValue))
		{
			updating = true;
			argument.setText(newValue == null ? "" : newValue);
			updating = false;
		}
		// Every row but the last gets an enabled delete button: with three rows, buttons 0 and 1
		// are enabled and button 2, on the blank row for a new argument, is not.
		for (int argNum = 0; argNum < deleteButtons.size(); argNum++)
			deleteButtons.get(argNum).setEnabled(argNum < arguments.size() - 1);
		// Lays out and repacks only once the dialog is showing; before that, the pack in open
		// sizes it.
		if (shell.isVisible())
		{
			argumentArea.layout(true);
			shell.pack();
		}
	}

	public void trimArguments(int firstUnusedArg)
	{
		// Disposes rows from the end down to firstUnusedArg: with five rows, trimArguments(3)
		// removes rows 4 and 3, and any value at or above the row count removes nothing.
		while (arguments.size() > firstUnusedArg)
		{
			arguments.remove(arguments.size() - 1).dispose();
			deleteButtons.remove(deleteButtons.size() - 1).dispose();
		}
	}

	public int getNumberOfArguments()
	{
		return arguments.size();
	}

	public void endEditing()
	{
		// Moves focus to OK, taking it off whichever text field was being edited.
		if (!okButton.isDisposed())
			okButton.setFocus();
	}

	public boolean abortOnScriptFailureButtonIsSet()
	{
		return abortOnFailure.getSelection();
	}

	public void setAbortOnScriptFailureButton(boolean abortOnError)
	{
		if (!abortOnFailure.isDisposed())
			abortOnFailure.setSelection(abortOnError);
	}
}
