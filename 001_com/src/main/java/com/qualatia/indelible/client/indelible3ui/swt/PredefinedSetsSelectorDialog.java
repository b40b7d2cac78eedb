/*
 * Shows the predefined sets in a multi-select list, with the selected set's description and the
 * default destination, and passes list selection, Cancel and Add to
 * PredefinedSetsSelectorController. The controller fills the widgets through the setters and can
 * enable Add. dismiss records whether sets were added, disconnects the controller and disposes the
 * shell. open returns that flag after the modal run.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.indelible3ui.PredefinedSetsSelectorController;
import com.qualatia.indelible.client.indelible3ui.PredefinedSetsSelectorDialogIF;
import com.qualatia.indelible.client.indelible3ui.PredefinedSetsSelectorModel;
import com.qualatia.util.ClientFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the predefined sets; the selected ones are added as new sets to the default destination.
 */
public class PredefinedSetsSelectorDialog implements PredefinedSetsSelectorDialogIF
{
	private PredefinedSetsSelectorController controller;
	private Shell shell;
	List setList;
	private Label descriptionLabel, destinationLabel;
	Button addButton;
	/**
	 * False until dismiss(true) is called, so closing the window any other way makes open return
	 * false.
	 */
	private boolean addedSet;

	public PredefinedSetsSelectorDialog(Shell parent)
	{
		shell = SWTWidgets.dialogShell(parent, __("Add Predefined Sets"));
		setList = SWTWidgets.list(shell, SWT.MULTI, 380, 200, () -> controller.predefinedBackupSelected());
		descriptionLabel = new Label(shell, SWT.WRAP);
		GridData descriptionData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Fixes the wrapped description at 50 pixels high, whatever its length.
		descriptionData.heightHint = 50;
		descriptionLabel.setLayoutData(descriptionData);
		destinationLabel = new Label(shell, SWT.NONE);
		destinationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		// Two equal columns aligned to the right end hold Cancel and Add.
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		SWTWidgets.button(buttons, __("Cancel"), () -> controller.cancelButtonPressed());
		addButton = SWTWidgets.button(buttons, __("Add"), () -> controller.addButtonPressed());
		controller = new PredefinedSetsSelectorController(this);
	}

	public void setModel(PredefinedSetsSelectorModel model)
	{
		controller.setModel(model);
	}

	/**
	 * Runs the dialog; true if sets were added.
	 */
	public boolean open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return addedSet;
	}

	public void setPredefinedSetInfo(PredefinedOperationSetInfo[] predefinedSetInfo)
	{
		// Selection is kept by position across the refill, not by set. If {0, 2} was selected and
		// the new list has two items, only index 0 is reselected, since SWT ignores out-of-range
		// indices.
		int [] selected = setList.getSelectionIndices();
		setList.removeAll();
		for (PredefinedOperationSetInfo curInfo:predefinedSetInfo)
			setList.add(curInfo.getDescription());
		setList.select(selected);
	}

	public void dismiss(boolean addedSet)
	{
		// Stored before the shell is disposed so open can return it once the modal run ends.
		this.addedSet = addedSet;
		controller.disconnect();
		shell.dispose();
	}

	public int[] getPredefinedBackupSelectedIndices()
	{
		return setList.getSelectionIndices();
	}

	public void setPredefinedSetDescription(String description)
	{
		descriptionLabel.setText(description == null ? "" : description);
	}

	public void setDefaultDestinationClientFile(ClientFile defaultDestinationRoot)
	{
		// A null root shows a notice instead of a path.
		destinationLabel.setText(defaultDestinationRoot == null ? __("No default destination is set")
				: __("Destination:") + " " + defaultDestinationRoot.getAbsolutePath());
	}

	public void enableAddButton(boolean canAdd)
	{
		addButton.setEnabled(canAdd);
	}
}
