/*
 * Runs a modal dialog that asks which folder to compare with and whether to compare file contents.
 * The controller reacts to Compare and Cancel and reads the choices back through getCompareData
 * and the selector model. It enables the Compare button through enableCompareToButton and closes
 * the dialog with dismiss. setModel should be called before open, so that the selector and the
 * button state are set up.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.qualatia.indelible.client.indelible3ui.CompareToController;
import com.qualatia.indelible.client.indelible3ui.CompareToDialogIF;
import com.qualatia.indelible.client.indelible3ui.CompareToModel;

/**
 * Asks which folder to compare the destination with, and whether to compare file data too.
 */
public class CompareToDialog implements CompareToDialogIF
{
	private Shell shell;
	private VolumeDirectorySelectorView selectorView;
	private Button compareDataButton, compareButton;
	private CompareToController controller;

	/**
	 * The first row holds the caption and the selector, the check box spans both columns, and the
	 * last row holds Cancel (pushed right by grabbing the spare space) and then Compare. Compare
	 * is the default button, so Enter triggers it.
	 */
	public CompareToDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Compare"));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(__("Compare with:"));
		selectorView = new VolumeDirectorySelectorView(shell);
		selectorView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		compareDataButton = new Button(shell, SWT.CHECK);
		compareDataButton.setText(__("Compare file data"));
		compareDataButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		compareButton = new Button(shell, SWT.PUSH);
		compareButton.setText(__("Compare"));
		compareButton.addListener(SWT.Selection, e -> controller.compareButtonPressed());
		shell.setDefaultButton(compareButton);
		controller = new CompareToController(this);
	}

	/**
	 * Sizes the dialog to its contents and centres it over the parent before handing it to the
	 * factory's modal loop. The return value is always null, so callers get the outcome through
	 * the controller and model.
	 */
	public Object open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return null;
	}

	public void enableCompareToButton(boolean canCompare)
	{
		compareButton.setEnabled(canCompare);
	}

	/**
	 * Compare starts out enabled only when the selector model already has a selection. After that
	 * the controller keeps it updated through enableCompareToButton.
	 */
	public void setModel(CompareToModel model)
	{
		selectorView.setModel(model.getSelectorModel());
		controller.setModel(model);
		enableCompareToButton(model.getSelectorModel().getSelected() != null);
	}

	public void dismiss()
	{
		shell.dispose();
	}

	public boolean getCompareData()
	{
		return compareDataButton.getSelection();
	}
}
