/*
 * Shows the dashboard's scheduled events and, when asked, a list of the sets waiting to run. The
 * scheduled list gets its own sub-model from setModel. The controller decides when the queue
 * appears by calling showQueueDisplay. When the queue is hidden, its label and list are removed
 * from the layout, so the scheduled list takes the space.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.indelible3ui.DashboardScheduleController;
import com.qualatia.indelible.client.indelible3ui.DashboardScheduleModel;
import com.qualatia.indelible.client.indelible3ui.DashboardScheduleViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class DashboardScheduleView extends Composite implements DashboardScheduleViewIF
{
	private DashboardScheduleController controller;
	private DashboardScheduleModel model;
	private ScheduleEventInfoListView schedules;
	private Label queueLabel;
	private List queue;

	/**
	 * The queue starts hidden. No model exists yet at this point, so the constructor's call to
	 * showQueueDisplay(false) only empties and hides the controls.
	 */
	public DashboardScheduleView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		controller = new DashboardScheduleController(this);
		new Label(this, SWT.NONE).setText(Internationalization.__("Scheduled:"));
		schedules = new ScheduleEventInfoListView(this);
		schedules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		queueLabel = new Label(this, SWT.NONE);
		queueLabel.setText(Internationalization.__("Waiting to run:"));
		queue = new List(this, SWT.BORDER | SWT.V_SCROLL);
		queue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		showQueueDisplay(false);
	}

	public void setModel(DashboardScheduleModel scheduleModel)
	{
		model = scheduleModel;
		schedules.setModel(model.getEventInfoModel());
		controller.setModel(model);
	}

	/**
	 * Rebuilds the queue from the model's queued sets each time it is shown, so the list is a
	 * fresh snapshot rather than updated in place. Hiding clears the list. Calls after disposal do
	 * nothing, and with no model the controls are shown empty.
	 */
	public void showQueueDisplay(boolean show)
	{
		if (queue.isDisposed())
			return;
		queue.removeAll();
		if (show && model != null)
		{
			for (ImmediateExecutionPlan curPlan:model.getQueuedSets())
				queue.add(curPlan.getName());
		}
		TimeSelectorView.showControl(queueLabel, show);
		TimeSelectorView.showControl(queue, show);
	}
}
