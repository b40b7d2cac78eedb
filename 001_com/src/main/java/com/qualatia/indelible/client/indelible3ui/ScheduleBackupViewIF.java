/*
 * Operations the backup schedule controller calls on its view: dismissing with a result code,
 * enabling the remove and schedule buttons, reloading, reporting the selected row, and switching
 * to one of four selector panels.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleBackupViewIF 
{
	/**
	 * Selector ids for showEventSelector; ScheduleBackupController.show opens
	 * kSelectedDateSelector.
	 */
	public static final int kSelectedDateSelector = 0;
	public static final int kIntervalSelector = 1;
	public static final int kEventSelector = 2;
	public static final int kDaysOfWeekSelector = 3;
	
	/**
	 * Receives ScheduleBackupController's kSchedule, kCancelled or kUnschedule, whatever the
	 * parameter name suggests.
	 */
	public void dismiss(int cancelled);

	public void enableRemoveButton(boolean enabled);

	public void enableScheduleButton(boolean enabled);

	public void setModel(ScheduleBackupModel model);

	public void reloadView();

	public int getSelectedEventListIndex();

	public void showEventSelector(int selectorNumber);
}
