/*
 * Serves as the base for the volume-choosing dialogs. It builds a shell with a single-selection
 * list of volume names and New Volume..., Cancel and Select buttons, but knows nothing of what
 * they do. Each widget calls one of four Runnables that a subclass supplies through connect. The
 * subclass then fills the list with setVolumeNames, manages the selection and the Select button,
 * and calls run to block until the shell is closed.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of the volume selectors: the volumes, New Volume..., Cancel and Select, which go to
 * the actions the subclass connects.
 */
abstract class VolumeSelectorDialog
{
	protected Shell shell;
	private List volumeList;
	private Button selectButton;
	/**
	 * Each is read only when its widget fires, so connect must be called before run lets the user
	 * act.
	 */
	private Runnable volumeSelected, createPressed, cancelPressed, selectPressed;

	VolumeSelectorDialog(Shell parent, String title)
	{
		shell = SWTWidgets.dialogShell(parent, title);
		volumeList = SWTWidgets.list(shell, SWT.SINGLE, 320, 180, () -> volumeSelected.run());
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(3, false));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button createButton = SWTWidgets.button(buttons, __("New Volume..."), () -> createPressed.run());
		// This cell takes the spare width while the button stays at its left, which pushes Cancel
		// and Select to the right edge.
		createButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		SWTWidgets.button(buttons, __("Cancel"), () -> cancelPressed.run());
		selectButton = SWTWidgets.button(buttons, __("Select"), () -> selectPressed.run());
	}

	/**
	 * Sets what the list and the buttons do, once the subclass has its controller.
	 */
	void connect(Runnable volumeSelected, Runnable createPressed, Runnable cancelPressed, Runnable selectPressed)
	{
		this.volumeSelected = volumeSelected;
		this.createPressed = createPressed;
		this.cancelPressed = cancelPressed;
		this.selectPressed = selectPressed;
	}

	/**
	 * Runs the dialog until it is dismissed.
	 */
	void run()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
	}

	public void setVolumeNames(String[] volumeNames)
	{
		volumeList.setItems(volumeNames);
	}

	public void setSelectedIndex(int selectedIndex)
	{
		// Any negative index, such as -1, clears the selection instead of selecting a row.
		if (selectedIndex >= 0)
			volumeList.setSelection(selectedIndex);
		else
			volumeList.deselectAll();
	}

	public void enableSelectButton(boolean enabled)
	{
		selectButton.setEnabled(enabled);
	}

	public int getSelectedIndex()
	{
		// Returns -1 when no volume is selected.
		return volumeList.getSelectionIndex();
	}

	public String getNewVolumeName(String defaultName)
	{
		return NameEntryDialog.askForName(shell, __("New Volume"), __("Name of the new volume:"), defaultName);
	}
}
