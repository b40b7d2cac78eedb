/*
 * Shows a remote destination volume in a two-column composite. The first row holds the volume name
 * and a Select Volume button. It is followed by two full-width message labels that callers show or
 * hide. Subclasses decide what the button does by implementing selectButtonPressed.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A volume on a backup server or the cloud as destination: the volume's name and a button to pick
 * another.
 */
abstract class RemoteVolumeSelectorView extends Composite
{
	private Label volumeNameLabel, notAvailableLabel, noServersLabel;

	/**
	 * noServersText is the subclass's own wording for the no-servers message.
	 */
	RemoteVolumeSelectorView(Composite parent, String noServersText)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		volumeNameLabel = new Label(this, SWT.NONE);
		volumeNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The button calls the subclass's selectButtonPressed.
		SWTWidgets.button(this, __("Select Volume..."), () -> selectButtonPressed());
		notAvailableLabel = new Label(this, SWT.NONE);
		notAvailableLabel.setText(__("The volume is not available"));
		notAvailableLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		noServersLabel = new Label(this, SWT.NONE);
		noServersLabel.setText(noServersText);
		noServersLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	/**
	 * Called each time the user presses Select Volume.
	 */
	abstract void selectButtonPressed();

	public void showVolumeNotAvailableMessage(boolean showNotAvailable)
	{
		notAvailableLabel.setVisible(showNotAvailable);
	}

	public void showNoServersFoundMessage(boolean showNoServersFound)
	{
		noServersLabel.setVisible(showNoServersFound);
	}

	public void setVolumeName(String volumeName)
	{
		volumeNameLabel.setText(volumeName);
		// Relayout so the label is resized to fit the new name.
		layout();
	}
}
