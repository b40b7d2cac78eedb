package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudSelectorViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A cloud volume as destination: the volume's name and a button to pick another.
 */
public class IndelibleCloudSelectorView extends Composite implements IndelibleCloudSelectorViewIF
{
	private IndelibleCloudSelectorController controller;
	private Label volumeNameLabel, notAvailableLabel, noServersLabel;

	public IndelibleCloudSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		volumeNameLabel = new Label(this, SWT.NONE);
		volumeNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button selectButton = new Button(this, SWT.PUSH);
		selectButton.setText(__("Select Volume..."));
		selectButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.selectBackupServerButtonPressed();
			}
		});
		notAvailableLabel = new Label(this, SWT.NONE);
		notAvailableLabel.setText(__("The volume is not available"));
		notAvailableLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		noServersLabel = new Label(this, SWT.NONE);
		noServersLabel.setText(__("The cloud service cannot be reached"));
		noServersLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		controller = new IndelibleCloudSelectorController(this);
	}

	public void setModel(IndelibleCloudSelectorModel model)
	{
		controller.setModel(model);
	}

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
		layout();
	}
}
