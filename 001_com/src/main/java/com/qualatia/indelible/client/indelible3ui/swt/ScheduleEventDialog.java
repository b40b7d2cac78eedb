/*
 * A modal dialog that edits a single ScheduleEvent: a ScheduleEventView above Cancel and Set
 * buttons, both forwarded to a ScheduleEventDialogController. open returns whatever setResult
 * stored by the time dismiss ends the modal loop, or null if setResult was never called.
 * showDialog builds a fresh model, gives it to both the view and the controller, and opens.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventDialogController;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventDialogIF;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventModel;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ScheduleEventDialog implements ScheduleEventDialogIF
{
	private ScheduleEventDialogController controller;
	Shell shell;
	ScheduleEventView eventView;
	Button setButton, cancelButton;
	private ScheduleEvent result;

	public ScheduleEventDialog(Shell parent)
	{
		shell = SWTWidgets.dialogShell(parent, Internationalization.__("Schedule"));
		// Lets code that holds only the shell get back to this dialog.
		shell.setData(this);
		controller = new ScheduleEventDialogController(this);
		eventView = new ScheduleEventView(shell);
		Composite buttons = SWTWidgets.buttonRow(shell, 1);
		cancelButton = SWTWidgets.button(buttons, Internationalization.__("Cancel"), () -> controller.cancelButtonPressed());
		setButton = SWTWidgets.button(buttons, Internationalization.__("Set"), () -> controller.setButtonPressed());
		// Pressing Enter in the dialog acts as Set.
		shell.setDefaultButton(setButton);
	}

	public ScheduleEvent open()
	{
		shell.pack();
		// Blocks until dismiss disposes the shell.
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	public void setResult(ScheduleEvent eventToSchedule)
	{
		result = eventToSchedule;
	}

	public void dismiss()
	{
		// Leaves result alone, so setResult has to come before this for a value to be returned.
		shell.dispose();
	}

	public void setModel(ScheduleEventModel model)
	{
		eventView.setModel(model);
		controller.setModel(model);
	}

	/**
	 * A dialog for a new event (editEvent null) or for changing editEvent.
	 */
	public static ScheduleEvent showDialog(Shell parent, ScheduleEvent editEvent, boolean destinationIsCDDVD)
	{
		ScheduleEventDialog dialog = new ScheduleEventDialog(parent);
		ScheduleEventModel model = new ScheduleEventModel();
		// The reset comes before setScheduleEvent, so nothing the edited event puts in the
		// interval model is cleared by it.
		model.getIntervalSelectorModel().reset();
		model.setDestinationIsCDDVD(destinationIsCDDVD);
		model.setScheduleEvent(editEvent);
		dialog.setModel(model);
		return dialog.open();
	}
}
