/*
 * Adapts VolumeSelectorDialog into a picker for volumes on backup servers, with its actions sent
 * to an IndelibleVolumeSelectorController. Unlike the cloud picker, this view tracks the outcome
 * itself. The Select action sets a flag before the controller hears of it, and open returns that
 * flag after run.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorViewIF;

import org.eclipse.swt.widgets.Shell;

/**
 * Picks a volume on the backup servers, or creates one.
 */
public class IndelibleVolumeSelectorView extends VolumeSelectorDialog implements IndelibleVolumeSelectorViewIF
{
	private IndelibleVolumeSelectorController controller;
	private boolean selected;

	public IndelibleVolumeSelectorView(Shell parent)
	{
		super(parent, __("Select Volume"));
		controller = new IndelibleVolumeSelectorController(this);
		// The controller must be assigned before connect, because the method references capture it
		// when evaluated.
		connect(controller::volumeSelected, controller::createButtonPressed, controller::cancelButtonPressed, () ->
		{
			// The flag is set before the controller runs and is never cleared, so once Select is
			// pressed open returns true.
			selected = true;
			controller.selectedButtonPressed();
		});
	}

	public void setModel(IndelibleVolumeSelectorModel model)
	{
		controller.setModel(model);
	}

	/**
	 * Runs the dialog; true if the user pressed Select.
	 */
	public boolean open()
	{
		run();
		return selected;
	}

	public void dismiss()
	{
		shell.dispose();
	}
}
