/*
 * Lays out the dashboard screen: the running backup's dashboard spans the top, and the schedule
 * and history panels sit side by side in two equal columns below it. The panels are created by
 * name through SWTMVCFactory, so each one is wired up only if it implements the matching view
 * interface. setModel passes sub-models of DashboardModel on to the backup and schedule panels,
 * and setHistoryModel passes the history model on separately.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.BackupDashboardViewIF;
import com.qualatia.indelible.client.indelible3ui.DashboardController;
import com.qualatia.indelible.client.indelible3ui.DashboardHistoryModel;
import com.qualatia.indelible.client.indelible3ui.DashboardHistoryViewIF;
import com.qualatia.indelible.client.indelible3ui.DashboardModel;
import com.qualatia.indelible.client.indelible3ui.DashboardScheduleViewIF;
import com.qualatia.indelible.client.indelible3ui.DashboardViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The dashboard screen: the running backup's dashboard on top, the schedule and the recent
 * history below.
 */
public class DashboardView extends Composite implements DashboardViewIF
{
	private DashboardController controller;
	private Composite backupDashboard, schedule, history;

	/**
	 * The controller is created before the panels, unlike in the other views, and it is given the
	 * model before the sub-panels are.
	 */
	public DashboardView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, true));
		controller = new DashboardController(this);
		backupDashboard = SWTMVCFactory.createPanel("BackupDashboardView", this);
		backupDashboard.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		schedule = SWTMVCFactory.createPanel("DashboardScheduleView", this);
		schedule.setLayoutData(listData());
		history = SWTMVCFactory.createPanel("DashboardHistoryView", this);
		history.setLayoutData(listData());
	}

	/**
	 * Long lists scroll: at their full height the grid would squeeze the running backup's
	 * dashboard to nothing.
	 */
	private static GridData listData()
	{
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 150;
		return listData;
	}

	/**
	 * createPanel returns a plain Composite, so each panel gets its sub-model only when it is of
	 * the expected type, and is otherwise left without one.
	 */
	public void setModel(DashboardModel model)
	{
		controller.setModel(model);
		if (backupDashboard instanceof BackupDashboardViewIF)
			((BackupDashboardViewIF)backupDashboard).setModel(model.getGraphModel());
		if (schedule instanceof DashboardScheduleViewIF)
			((DashboardScheduleViewIF)schedule).setModel(model.getScheduleModel());
	}

	/**
	 * The history part's model lives in MainViewModel, not in DashboardModel.
	 */
	public void setHistoryModel(DashboardHistoryModel historyModel)
	{
		if (history instanceof DashboardHistoryViewIF)
			((DashboardHistoryViewIF)history).setModel(historyModel);
	}
}
