package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventDialogController;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventDialogIF;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventModel;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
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
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Internationalization.__("Schedule"));
		shell.setData(this);
		shell.setLayout(new GridLayout(1, false));
		controller = new ScheduleEventDialogController(this);
		eventView = new ScheduleEventView(shell);
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(Internationalization.__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		setButton = new Button(buttons, SWT.PUSH);
		setButton.setText(Internationalization.__("Set"));
		setButton.addListener(SWT.Selection, e -> controller.setButtonPressed());
		shell.setDefaultButton(setButton);
	}

	public ScheduleEvent open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	public void setResult(ScheduleEvent eventToSchedule)
	{
		result = eventToSchedule;
	}

	public void dismiss()
	{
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
		model.getIntervalSelectorModel().reset();
		model.setDestinationIsCDDVD(destinationIsCDDVD);
		model.setScheduleEvent(editEvent);
		dialog.setModel(model);
		return dialog.open();
	}
}
