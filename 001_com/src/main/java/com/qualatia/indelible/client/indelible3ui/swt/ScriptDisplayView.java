/*
 * Shows one script as a row of name, file path and arguments labels with Edit and Remove, or,
 * while the panel is empty, only an Add button. showScriptView flips between the two states.
 * Button presses go to ScriptDisplayController, and setScript and setTarget pass straight through
 * to it. setScriptName, setScriptFile and setArguments only write the labels, each skipping a
 * disposed label and showing null as empty text.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.AddRemoveEditTarget;
import com.qualatia.indelible.client.indelible3ui.ScriptDisplayController;
import com.qualatia.indelible.client.indelible3ui.ScriptDisplayViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.scripting.Script;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * One script: its name, file and arguments with Edit and Remove, or an Add button when empty.
 */
public class ScriptDisplayView extends Composite implements ScriptDisplayViewIF
{
	/**
	 * Protected because SingleScriptDisplayView reads it to route its own calls through the same
	 * controller.
	 */
	protected ScriptDisplayController controller;
	private Label name, file, arguments;
	Button addButton, editButton, removeButton;

	public ScriptDisplayView(Composite parent)
	{
		super(parent, SWT.NONE);
		// Four columns: name, file path (the only one that grows), arguments and the button strip.
		setLayout(new GridLayout(4, false));
		controller = new ScriptDisplayController(this);
		name = new Label(this, SWT.NONE);
		file = new Label(this, SWT.NONE);
		file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		arguments = new Label(this, SWT.NONE);
		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(3, false));
		addButton = new Button(buttons, SWT.PUSH);
		addButton.setText(Internationalization.__("Add Script..."));
		addButton.addListener(SWT.Selection, e -> controller.addButtonSelected());
		editButton = new Button(buttons, SWT.PUSH);
		editButton.setText(Internationalization.__("Edit..."));
		editButton.addListener(SWT.Selection, e -> controller.editSelected());
		removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText(Internationalization.__("Remove"));
		removeButton.addListener(SWT.Selection, e -> controller.removeSelected());
		// Starts empty: only Add is shown until showScriptView(true) is called.
		showScriptView(false);
	}

	public void setTarget(AddRemoveEditTarget selectedTarget, int selectedPanel)
	{
		controller.setTarget(selectedTarget, selectedPanel);
	}

	public int getPanelNum()
	{
		return controller.getPanelNum();
	}

	public void showScriptView(boolean b)
	{
		// Guards against a disposed panel, which ScriptListView.setDisplayList leaves behind when
		// it rebuilds its rows.
		if (isDisposed())
			return;
		TimeSelectorView.showControl(name, b);
		TimeSelectorView.showControl(file, b);
		TimeSelectorView.showControl(arguments, b);
		TimeSelectorView.showControl(editButton, b);
		TimeSelectorView.showControl(removeButton, b);
		TimeSelectorView.showControl(addButton, !b);
		// Lays out all descendants because showControl has just excluded or restored each control
		// in the grid.
		layout(true, true);
	}

	public ClientFile chooseFile()
	{
		FileDialog chooser = new FileDialog(getShell(), SWT.OPEN);
		chooser.setText(Internationalization.__("Choose a script"));
		String path = chooser.open();
		// Null means the user cancelled the dialog; null is also returned when the path cannot be
		// turned into a ClientFile, and that case is logged.
		if (path == null)
			return null;
		try
		{
			return SystemInfo.getSystemInfo().getClientFileForPath(path);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not open script {0}", path), e);
			return null;
		}
	}

	public void setScript(Script script)
	{
		controller.setScript(script);
	}

	public void setScriptName(String scriptName)
	{
		if (!name.isDisposed())
			name.setText(scriptName == null ? "" : scriptName);
	}

	public void setScriptFile(ClientFile scriptFile)
	{
		if (!file.isDisposed())
			file.setText(scriptFile == null ? "" : scriptFile.getAbsolutePath());
	}

	public void setArguments(String[] args)
	{
		if (!arguments.isDisposed())
			arguments.setText(args == null ? "" : String.join(" ", args));
	}
}
