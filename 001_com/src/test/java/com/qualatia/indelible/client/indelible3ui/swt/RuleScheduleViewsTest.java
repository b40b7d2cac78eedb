/*
 * Builds a backup set through the set views, adds an exclude rule through the rule builder dialog
 * and an interval event through the schedule dialog, then saves it. The stored set's rules and
 * next scheduled run are then checked. Modal dialogs block the calls that open them, so each
 * dialog is worked from a display timer queued just before the call. Helpers find an open dialog
 * through its shell's data and send Selection events by hand. A second test opens a weekly event
 * in the dialog, sets it unchanged, and checks that it keeps its weekday and hour.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.ScheduledExecutionInitiator;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorController;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.IntervalDate;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A set made in the set views, given an exclude rule in the rule builder and an interval schedule
 * in the event dialog, then saved: the stored set's exclude rules match the file and its scheduled plan
 * runs at the interval's next time. Uses the environment OperationSetViewsTest sets up.
 */
public class RuleScheduleViewsTest
{
	/**
	 * Taken from OperationSetViewsTest, which is set up first if it has not run yet.
	 */
	static SWTMVCFactory factory;

	@BeforeClass
	public static void setUp() throws Exception
	{
		if (OperationSetViewsTest.factory == null)
			OperationSetViewsTest.setUp();
		factory = OperationSetViewsTest.factory;
		// The daemon's scheduler takes the plans with dates (the storage drops plans no initiator takes)
		ExecutionPlanStorageCore planStorage = (ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage();
		planStorage.addInitiator(new ScheduledExecutionInitiator(planStorage));
	}

	/**
	 * Searches the display's undisposed shells for one whose data is of the given type. It throws
	 * AssertionError if no such dialog is open.
	 */
	static <T> T openDialog(Class<T> type)
	{
		for (Shell shell:factory.getDisplay().getShells())
			if (!shell.isDisposed() && type.isInstance(shell.getData()))
				return type.cast(shell.getData());
		throw new AssertionError("no open "+type.getSimpleName());
	}

	/**
	 * Only fires the listeners, so callers set the widget's state first.
	 */
	static void press(Control control)
	{
		control.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * If item is not in the combo, indexOf gives -1, which Combo.select ignores, and the event is
	 * still sent.
	 */
	static void choose(Combo combo, String item)
	{
		combo.select(combo.indexOf(item));
		press(combo);
	}

	@Test
	public void ruleAndScheduleAreStoredWithSet() throws Exception
	{
		File tempDir = OperationSetViewsTest.tempDir;
		File sourceDir = Files.createTempDirectory(tempDir.toPath(), "source").toFile();
		File letter = new File(sourceDir, "letter.txt"), secret = new File(sourceDir, "secret.txt");
		Files.write(letter.toPath(), "Dear reader".getBytes());
		Files.write(secret.toPath(), "Do not back up".getBytes());
		File destinationDir = Files.createTempDirectory(tempDir.toPath(), "destination").toFile();
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		OperationSetInfoListView listView = new OperationSetInfoListView(shell);
		OperationSetInfoView infoView = new OperationSetInfoView(shell);
		OperationSetInfoModel model = new OperationSetInfoModel(null);
		listView.setModel(model);
		infoView.setModel(model);
		RulesSelectorView rulesView = new RulesSelectorView(shell);
		rulesView.setModel(model.getDetailModel().getRulesSelectorModel());
		ScheduleEventListView scheduleView = new ScheduleEventListView(shell);
		scheduleView.setModel(model.getScheduleListModel());
		shell.open();
		while (factory.getDisplay().readAndDispatch());

		// The set is created asynchronously, so the test spins until the model reports creating.
		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		OperationSetViewsTest.spinUntil(() -> model.isCreating());
		OperationSetDetailView detailView = infoView.getDetailView();
		detailView.setBackupType(UIBackupType.kVersionedCopy);
		// setBackupType only changes the view, so the controller is told separately.
		SWTMVCFactory.findController(detailView, OperationSetDetailController.class).backupTypeSelected();
		// Both selectors must accept the temporary directories, or the set cannot become savable.
		assertTrue(SWTMVCFactory.findController(detailView.sourcesView, MultipleDVSelectorController.class).acceptFile(sourceDir));
		assertTrue(SWTMVCFactory.findController(detailView.destinationView.volumeView, VolumeDirectorySelectorController.class).acceptFile(destinationDir));
		detailView.nameText.setText("Secrets");

		// Queued before the Add press below, because that press opens the builder and does not
		// return until the dialog closes.
		factory.getDisplay().timerExec(200, () -> {
			RuleBuilderDialog builder = openDialog(RuleBuilderDialog.class);
			builder.nameText.setText("secret");
			assertTrue(builder.addButton.getEnabled());
			press(builder.addButton);
		});
		press(rulesView.excludeRules.addButton);
		// Exactly one exclude rule should be listed after the builder's Add.
		assertEquals(1, rulesView.excludeRules.rules.getItemCount());
		// Edit starts the builder on the rule, so adding it unchanged keeps the rule
		String shown = rulesView.excludeRules.rules.getItem(0);
		factory.getDisplay().timerExec(200, () -> press(openDialog(RuleBuilderDialog.class).addButton));
		rulesView.excludeRules.rules.select(0);
		press(rulesView.excludeRules.editButton);
		assertEquals(shown, rulesView.excludeRules.rules.getItem(0));

		// The check further down expects this event to fire every two hours at half past.
		factory.getDisplay().timerExec(200, () -> {
			ScheduleEventDialog dialog = openDialog(ScheduleEventDialog.class);
			dialog.eventView.eventType.select(1);
			press(dialog.eventView.eventType);
			IntervalSelectorView interval = dialog.eventView.interval;
			interval.units.select(1);
			press(interval.units);
			choose(interval.numbers, "2");
			choose(interval.time.minutes, "30");
			press(dialog.setButton);
		});
		// The event dialog worked by the timer above must be open during this call, and one event
		// is listed afterwards.
		scheduleView.addSelected(-1);
		assertEquals(1, scheduleView.events.getItemCount());
		// Savability is worked out asynchronously, so the test spins until it turns true.
		OperationSetViewsTest.spinUntil(() -> model.isSavable());

		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).saveButtonPressed();
		OperationSetViewsTest.spinUntil(() -> !model.isCreating());
		OperationSetManager osm = OperationSetManager.getOperationSetManager();
		OperationSet stored = null;
		// The last set named Secrets is kept. If none is found, stored stays null and the next
		// line fails.
		for (int setNum = 0; setNum < osm.getNumberOfOperationSets(); setNum++)
			if (osm.getOperationSetAtIndex(setNum).getName().equals("Secrets"))
				stored = osm.getOperationSetAtIndex(setNum);
		// The backup's scanner is given these rules
		Rule [] excludeRules = stored.getExcludeRules();
		assertEquals(1, excludeRules.length);
		// The rule excludes secret.txt and not letter.txt.
		assertEquals(RuleMatch.kFileMatches, excludeRules[0].matchesRule(SystemInfo.getSystemInfo().getClientFileForPath(secret.getAbsolutePath())));
		assertEquals(RuleMatch.kNoMatch, excludeRules[0].matchesRule(SystemInfo.getSystemInfo().getClientFileForPath(letter.getAbsolutePath())));

		// The next run is counted from midnight today at :30 in two-hour steps until it is past
		// now. For example, at 09:10 the steps are 00:30, 02:30, 04:30, 06:30, 08:30 and 10:30, so
		// 10:30 is expected.
		Date now = new Date();
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, 0);
		expected.set(Calendar.MINUTE, 30);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		while (!expected.getTime().after(now))
			expected.add(Calendar.HOUR_OF_DAY, 2);
		assertEquals(expected.getTime(), osm.getSchedulePlanForSet((OperationSetID)stored.getOID()).getNextExecutionTime(now));
		// A new set starts without the schedule of the set shown before it
		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		// Both conditions are awaited together, since the schedule list empties after creation
		// begins.
		OperationSetViewsTest.spinUntil(() -> model.isCreating() && scheduleView.events.getItemCount() == 0);
		shell.dispose();
	}

	/**
	 * A weekly event opened in the event dialog and set again unchanged stays on its weekday.
	 */
	@Test
	public void editedWeeklyScheduleKeepsItsDay() throws Exception
	{
		Calendar wednesday = Calendar.getInstance();
		// Calendar.set leaves the milliseconds as they were, so only the weekday and hour are
		// checked below.
		wednesday.set(2026, Calendar.DECEMBER, 16, 10, 0, 0);
		// A weekly interval with a step of 1.
		ScheduleEvent weekly = new ScheduleEvent(new IntervalDate(wednesday.getTime(), IntervalDate.kWeeks, 1, false));
		Shell shell = new Shell(factory.getDisplay());
		// Set is pressed on a timer because showDialog blocks until the dialog closes.
		factory.getDisplay().timerExec(200, () -> press(openDialog(ScheduleEventDialog.class).setButton));
		// The dialog returns the event it was given, set again. Its start time is what the checks
		// read.
		ScheduleEvent edited = ScheduleEventDialog.showDialog(shell, weekly, false);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(((IntervalDate)edited.getDateEvent()).getStartTime());
		assertEquals(Calendar.WEDNESDAY, start.get(Calendar.DAY_OF_WEEK));
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		shell.dispose();
	}
}
