/*
 * Specializes RemoteVolumeSelectorView for backup servers. It passes the superclass a message for
 * when no server is found, and sends presses of the select button to an
 * IndelibleBackupServerSelectorController.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleBackupServerSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleBackupServerSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleBackupServerSelectorViewIF;

import org.eclipse.swt.widgets.Composite;

/**
 * A volume on a backup server as destination: the volume's name and a button to pick another.
 */
public class IndelibleBackupServerSelectorView extends RemoteVolumeSelectorView implements IndelibleBackupServerSelectorViewIF
{
	private IndelibleBackupServerSelectorController controller;

	public IndelibleBackupServerSelectorView(Composite parent)
	{
		super(parent, __("No backup servers were found"));
		// The controller is assigned only after the superclass constructor has finished building
		// the shared widgets.
		controller = new IndelibleBackupServerSelectorController(this);
	}

	void selectButtonPressed()
	{
		// A select press becomes a request to the controller to pick another backup server.
		controller.selectBackupServerButtonPressed();
	}

	public void setModel(IndelibleBackupServerSelectorModel model)
	{
		controller.setModel(model);
	}
}
