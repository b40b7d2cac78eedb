/*
 * Shows the CD/DVD destination options as four check boxes and a copy-count spinner inside the
 * destination selector. Each user change is passed to a CDDVDDestinationSelectorController, which
 * sets the widgets back through the select… and setNumberOfCopiesStr methods and reads them
 * through the matching getters. The updating flag stops a copy count set from code from being
 * reported back to the controller as a user change.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.CDDVDDestinationSelectorController;
import com.qualatia.indelible.client.indelible3ui.CDDVDDestinationSelectorModel;
import com.qualatia.indelible.client.indelible3ui.CDDVDDestinationSelectorViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Options of a CD/DVD destination.
 */
public class CDDVDDestinationSelectorView extends Composite implements CDDVDDestinationSelectorViewIF
{
	private CDDVDDestinationSelectorController controller;
	private Button multiSessionButton, splitLargeFilesButton, useMediaInDriveButton, prestageButton;
	private Spinner copiesSpinner;
	/**
	 * True only while setNumberOfCopiesStr writes the spinner; the modify listener ignores changes
	 * during that time.
	 */
	private boolean updating;

	public CDDVDDestinationSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		multiSessionButton = SWTWidgets.check(this, __("Use multiple sessions"), () -> controller.multipleSessionsButtonPressed());
		splitLargeFilesButton = SWTWidgets.check(this, __("Split large files"), () -> controller.splitLargeFilesButtonPressed());
		useMediaInDriveButton = SWTWidgets.check(this, __("Use the media in the drive"), () -> controller.useMediaInDriveButtonPressed());
		prestageButton = SWTWidgets.check(this, __("Prestage data before burning"), () -> controller.prestageDataButtonPressed());
		new Label(this, SWT.NONE).setText(__("Number of copies:"));
		copiesSpinner = new Spinner(this, SWT.BORDER);
		// With SWT's default maximum of 100, the spinner keeps the count between 1 and 100.
		copiesSpinner.setMinimum(1);
		copiesSpinner.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				if (!updating)
					controller.numCopiesFieldChanged();
			}
		});
		// Created after the widgets its callbacks read.
		controller = new CDDVDDestinationSelectorController(this);
	}

	public void setModel(CDDVDDestinationSelectorModel model)
	{
		controller.setModel(model);
	}

	/**
	 * Called when the panel is brought up.
	 */
	public void show()
	{
		// BackupDestinationSelectorView calls this each time it brings up the CD/DVD panel.
		controller.show();
	}

	public boolean multipleSessionsButtonSelected()
	{
		return multiSessionButton.getSelection();
	}

	public boolean splitLargeFilesButtonSelected()
	{
		return splitLargeFilesButton.getSelection();
	}

	public boolean useMediaInDriveButtonSelected()
	{
		return useMediaInDriveButton.getSelection();
	}

	public int getNumberOfCopiesStr()
	{
		// Returns the spinner's int value.
		return copiesSpinner.getSelection();
	}

	public boolean prestageDataButtonSelected()
	{
		return prestageButton.getSelection();
	}

	public void selectMultiSessionButton(boolean selected)
	{
		multiSessionButton.setSelection(selected);
	}

	public void selectSplitLargeFilesButton(boolean selected)
	{
		splitLargeFilesButton.setSelection(selected);
	}

	public void selectUseMediaInDriveButton(boolean selected)
	{
		useMediaInDriveButton.setSelection(selected);
	}

	public void selectPrestageDataButton(boolean selected)
	{
		prestageButton.setSelection(selected);
	}

	public void setNumberOfCopiesStr(int numberOfCopies)
	{
		updating = true;
		// The spinner clamps out-of-range counts; for example, 0 shows as 1.
		copiesSpinner.setSelection(numberOfCopies);
		updating = false;
	}

	public void enablePrestageDataButton(boolean enablePrestage)
	{
		prestageButton.setEnabled(enablePrestage);
	}

	public void hidePrestageButton(boolean hidePrestage)
	{
		// Only hides the box; since it is not excluded from the layout, its grid cell stays taken.
		prestageButton.setVisible(!hidePrestage);
	}
}
