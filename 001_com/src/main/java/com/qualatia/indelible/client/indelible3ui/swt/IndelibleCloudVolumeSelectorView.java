/*
 * Adapts VolumeSelectorDialog into the cloud volume picker. connect binds the dialog's volume
 * selection and its Create, Cancel and Select actions directly to
 * IndelibleCloudVolumeSelectorController methods. open runs the dialog and then returns whatever
 * dismiss recorded.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorController.IndelibleCloudVolumeSelectorResult;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorViewIF;

import org.eclipse.swt.widgets.Shell;

/**
 * Picks a volume of the cloud service, or creates one.
 */
public class IndelibleCloudVolumeSelectorView extends VolumeSelectorDialog implements IndelibleCloudVolumeSelectorViewIF
{
	private IndelibleCloudVolumeSelectorController controller;
	/**
	 * Stays kCancelled when the dialog ends without dismiss being called.
	 */
	private IndelibleCloudVolumeSelectorResult result = IndelibleCloudVolumeSelectorResult.kCancelled;

	public IndelibleCloudVolumeSelectorView(Shell parent)
	{
		super(parent, __("Select Cloud Volume"));
		controller = new IndelibleCloudVolumeSelectorController(this);
		// The method references capture the controller when they are evaluated, so it must be
		// assigned first; a null receiver here would throw at once.
		connect(controller::volumeSelected, controller::createButtonPressed, controller::cancelButtonPressed, controller::selectedButtonPressed);
	}

	public void setModel(IndelibleCloudVolumeSelectorModel model)
	{
		controller.setModel(model);
	}

	/**
	 * Runs the dialog; kSelected if the user pressed Select.
	 */
	public IndelibleCloudVolumeSelectorResult open()
	{
		run();
		return result;
	}

	public void dismiss(IndelibleCloudVolumeSelectorResult result)
	{
		// The result is stored before disposal so that open returns it once run ends.
		this.result = result;
		shell.dispose();
	}
}
