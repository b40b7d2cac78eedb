/*
 * Opens the real main window on the shared SWT display, with preferences kept in a temp directory
 * and the daemon replaced by a java.lang.reflect.Proxy. The proxy answers from the static
 * registrationStatus and trialRequests fields, which requestTrial changes. openMainWindow must run
 * first, because TestPreferences reads factory when it is constructed. The tests move the window
 * from the start-up screen to the backup set screen and follow the mini status display as the
 * executor status changes.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.MainViewIF;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayModel;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryModel;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryViewIF;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window with the registration window and the status display, under Xvfb. The daemon
 * is answered by a proxy that keeps the registration state the GUI asks about.
 */
public class MainWindowTest
{
	/**
	 * Temp root for the "global" and "user" preference folders.
	 */
	static File prefsDir;
	/**
	 * Shared with the other test classes, which reuse it when it is not null.
	 */
	static SWTMVCFactory factory;
	static MainView mainView;
	static MiniStatusDisplayModel statusModel;
	/**
	 * 0 before a trial is requested and 1 after requestTrial; the proxy reports 30 trial days only
	 * while it is 1.
	 */
	static int registrationStatus = 0;
	/**
	 * Counts requestTrial calls, so the test can check that the trial button asked the daemon
	 * exactly once.
	 */
	static int trialRequests = 0;

	/**
	 * Client preferences kept in a temp directory instead of the system's.
	 */
	static class TestPreferences extends IndelibleClientPreferences
	{
		TestPreferences() throws IOException
		{
			// factory must already be assigned when this runs, as openMainWindow ensures.
			super(factory);
		}

		@Override
		public File getPreferencesDirInternal()
		{
			return new File(prefsDir, "global");
		}

		@Override
		public File getUserPreferencesDirInternal()
		{
			return new File(prefsDir, "user");
		}
	}

	/**
	 * Answers by method name alone. hashCode, equals (by identity) and toString are handled so the
	 * proxy acts as an ordinary object, and every other method returns null.
	 */
	static ExecutorControl daemon = (ExecutorControl)Proxy.newProxyInstance(MainWindowTest.class.getClassLoader(),
			new Class<?>[]{ExecutorControl.class}, (proxy, method, args) -> {
				switch (method.getName())
				{
				case "registrationStatus":
					return registrationStatus;
				case "daysRemainingInTrial":
					// For example, after requestTrial sets the status to 1 this returns 30, and
					// before that it returns 0.
					return registrationStatus == 1 ? 30 : 0;
				case "requestTrial":
					// Requesting a trial both counts the call and moves the status to 1, which
					// later registrationStatus calls report.
					trialRequests++;
					registrationStatus = 1;
					return null;
				case "getExecutingPlanName":
					return "Documents";
				case "hashCode":
					return 1;
				case "equals":
					return proxy == args[0];
				case "toString":
					return "test daemon";
				default:
					return null;
				}
			});

	@BeforeClass
	public static void openMainWindow() throws IOException, InterruptedException
	{
		prefsDir = Files.createTempDirectory("mainwindowtest").toFile();
		factory = SWTMVCFactory.getMVCFactory();
		// Only the constructor's side effects are used; the instance is not kept.
		new TestPreferences();
		mainView = factory.openMainWindow();
		statusModel = new MiniStatusDisplayModel();
		statusModel.setExecutorControl(daemon);
		factory.setMiniStatusDisplayModel(statusModel);
		// Connecting to the executor is the state the start-up screen is expected to show for.
		statusModel.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kConnectingExecutor);
		OperationSetViewsTest.spinUntil(() -> mainView.getScreen() == MainViewIF.MainViewScreen.kStartupScreen);
	}

	@Test
	public void trialButtonLeadsToMainWindow() throws InterruptedException
	{
		assertFalse(mainView.getMiniStatusDisplay().isDisposed());
		RegistrationInfoEntryModel registrationModel = new RegistrationInfoEntryModel();
		registrationModel.setExecutorControl(daemon);
		RegistrationInfoEntryView registrationView = new RegistrationInfoEntryView(mainView.getShell());
		registrationView.setModel(registrationModel);
		// open() blocks in the dialog's loop until it closes, so the trial button is pressed from
		// a timer 300 ms later on the same display.
		factory.getDisplay().timerExec(300, () -> registrationView.pressTrialButton());
		RegistrationInfoEntryViewIF.RegistrationEntryStatus status = registrationView.open();
		assertEquals(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kTrial, status);
		assertEquals(1, trialRequests);
		// After the dialog returns, no modal dialog may be left running.
		assertFalse(factory.isRunningModalDialog());

		// Start-up then finishes, as Indelible does after the registration window
		statusModel.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kIdle);
		// Going idle after registration is what moves the main window to the backup set screen.
		OperationSetViewsTest.spinUntil(() -> mainView.getScreen() == MainViewIF.MainViewScreen.kBackupSetScreen);
		assertTrue(mainView.getShell().isVisible());
	}

	@Test
	public void statusDisplayFollowsDaemonStatus() throws InterruptedException
	{
		MiniStatusDisplayView statusView = mainView.getMiniStatusDisplay();
		// Scanning puts the display into operation-in-progress mode, with "Scanning..." as the
		// action text and a pause button.
		statusModel.setExecutorStatus(EngineStatus.kBackupScanning);
		OperationSetViewsTest.spinUntil(() -> statusView.getDisplayMode() == MiniStatusDisplayModel.MiniStatusDisplayMode.kOperationInProgress
				&& "Scanning...".equals(statusView.getActionString()));
		assertTrue(statusView.isShowingPauseButton());

		// When paused, the text changes and the pause button is hidden.
		statusModel.setExecutorStatus(EngineStatus.kBackupPaused);
		OperationSetViewsTest.spinUntil(() -> "Paused...".equals(statusView.getActionString()));
		assertFalse(statusView.isShowingPauseButton());

		statusModel.setExecutorStatus(EngineStatus.kIdle);
		OperationSetViewsTest.spinUntil(() -> statusView.getDisplayMode() == MiniStatusDisplayModel.MiniStatusDisplayMode.kIdle);
	}
}
