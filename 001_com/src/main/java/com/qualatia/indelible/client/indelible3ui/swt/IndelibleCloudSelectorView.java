/*
 * Specializes RemoteVolumeSelectorView for the cloud service. It passes the superclass a message
 * for when the service cannot be reached, and sends presses of the select button to an
 * IndelibleCloudSelectorController.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorViewIF;

import org.eclipse.swt.widgets.Composite;

/**
 * A cloud volume as destination: the volume's name and a button to pick another.
 */
public class IndelibleCloudSelectorView extends RemoteVolumeSelectorView implements IndelibleCloudSelectorViewIF
{
	private IndelibleCloudSelectorController controller;

	public IndelibleCloudSelectorView(Composite parent)
	{
		super(parent, __("The cloud service cannot be reached"));
		// The controller is assigned only after the superclass constructor has finished building
		// the shared widgets.
		controller = new IndelibleCloudSelectorController(this);
	}

	void selectButtonPressed()
	{
		controller.selectBackupServerButtonPressed();
	}

	public void setModel(IndelibleCloudSelectorModel model)
	{
		controller.setModel(model);
	}
}
