/*
 * Builds one shared test environment: a temp directory for preferences and object storage, a proxy
 * daemon, and the OperationSetManager wired to the execution plan, plan status and operation set
 * storages. The other test classes in this package reuse it through factory, tempDir and
 * spinUntil. createSet drives the info and detail views through their controllers to save a
 * versioned set. The tests then check what the set manager, object storage and an unstarted
 * ImmediateExecutionInitiator queue hold. Dialogs that block in open() are answered by timerExec
 * callbacks on the same display thread.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.ImmediateExecutionInitiator;
import com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorController;
import com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorModel;
import com.qualatia.indelible.client.indelible3ui.MainViewModel;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryModel;
import com.qualatia.indelible.client.indelible3ui.PredefinedSetsSelectorModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF.PassPhraseReturnCode;
import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorController;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The set views driven through their controllers under Xvfb, with the object storage in a temp
 * directory and a daemon that only answers which destination types it supports, that it is idle
 * and that nothing is queued. The set models stay registered with the shared OperationSetManager,
 * so their windows are left open.
 */
public class OperationSetViewsTest
{
	/**
	 * Root for preferences, object storage folders and every source and destination folder the
	 * tests make.
	 */
	static File tempDir;
	/**
	 * Set by setUp; a null value tells other test classes that this environment still needs
	 * building.
	 */
	static SWTMVCFactory factory;

	/**
	 * Same preferences redirect as in MainWindowTest, rooted at tempDir.
	 */
	static class TestPreferences extends IndelibleClientPreferences
	{
		TestPreferences() throws IOException
		{
			// Reads factory, so it is only constructed after setUp has assigned it.
			super(factory);
		}

		@Override
		public File getPreferencesDirInternal()
		{
			return new File(tempDir, "global");
		}

		@Override
		public File getUserPreferencesDirInternal()
		{
			return new File(tempDir, "user");
		}
	}

	@BeforeClass
	public static void setUp() throws IOException
	{
		tempDir = Files.createTempDirectory("setviewstest").toFile();
		// The OID mappings are set up before any storage or set objects are made.
		IndelibleBackupClientOIDs.initMappings();
		Logger.getRootLogger().setLevel(Level.INFO);
		factory = SWTMVCFactory.getMVCFactory();
		new TestPreferences();
		// Any boolean method answers false, because a null returned for a primitive result makes a
		// Proxy call throw NullPointerException; every other method not handled here gets null.
		factory.setExecutorControl((ExecutorControl)Proxy.newProxyInstance(OperationSetViewsTest.class.getClassLoader(),
				new Class<?>[]{ExecutorControl.class}, (proxy, method, args) ->
					{
					switch (method.getName())
					{
					case "getSupportedDestinationTypes":
						// Only volume destinations are offered, which matches the volume view the
						// tests fill in.
						return new DestinationType[]{DestinationType.kVolumeDestination};
					case "getExecutorStatus":
						return EngineStatus.kIdle;
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		// Every storage location comes from these properties, so nothing is written outside
		// tempDir.
		MonitoredProperties storageProperties = new MonitoredProperties(null, factory);
		storageProperties.setProperty("com.qualatia.indelible.preferencesDir", tempDir.getPath());
		// Each name gets its own subfolder, and the folder's path is stored under the
		// "com.qualatia.indelible.client." key formed from that name.
		for (String storage:new String[]{"OperationSetStorageDirName", "ExecutionPlanStorageDirName", "ExecutionPlanStatusStorageDirName",
				"MediaSetStorageDirName", "RuleSetStorageDirName", "QueueStorageDir", "InventoryStorageDir", "FileOperationQueueStorageDir"})
		{
			File storageDir = new File(tempDir, storage);
			storageDir.mkdirs();
			storageProperties.setProperty("com.qualatia.indelible.client."+storage, storageDir.getPath());
		}
		// initStorage reads the properties set above, so it must follow the loop.
		LocalObjectStorage.initStorage(storageProperties);
		// The manager is given the storages ObjectStorage now serves; those getters are only used
		// after initStorage.
		OperationSetManager.initOperationSetManager(factory);
		OperationSetManager.getOperationSetManager().setExecutionPlanStorage(ObjectStorage.getExecutionPlanStorage());
		OperationSetManager.getOperationSetManager().setExecutionPlanStatusStorage(ObjectStorage.getExecutionPlanStatusStorage());
		OperationSetManager.getOperationSetManager().setOperationSetStorage(ObjectStorage.getOperationSetStorage());
	}

	/**
	 * Polls for up to 10 s, dispatching events and sleeping 10 ms whenever none is pending, then
	 * asserts the condition once more so a timeout fails the test. It must run on the display
	 * thread, since it uses Display.getCurrent().
	 */
	static void spinUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/**
	 * Makes a versioned set of a temp folder to an empty temp folder through the set views and saves it.
	 */
	static OperationSetInfoView createSet(Shell shell, OperationSetInfoModel model, String name) throws Exception
	{
		// The source folder holds one small file; the destination folder starts empty.
		File sourceDir = Files.createTempDirectory(tempDir.toPath(), "source").toFile();
		Files.write(new File(sourceDir, "letter.txt").toPath(), "Dear reader".getBytes());
		File destinationDir = Files.createTempDirectory(tempDir.toPath(), "destination").toFile();
		OperationSetInfoListView listView = new OperationSetInfoListView(shell);
		OperationSetInfoView infoView = new OperationSetInfoView(shell);
		// The list and info views share one model, so a saved set shows up in both.
		listView.setModel(model);
		infoView.setModel(model);
		shell.open();
		while (factory.getDisplay().readAndDispatch());
		// The count before saving, so the wait at the end can look for exactly one more set.
		int numSets = OperationSetManager.getOperationSetManager().getNumberOfOperationSets();

		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		spinUntil(() -> model.isCreating());
		OperationSetDetailView detailView = infoView.getDetailView();
		// Setting the type on the view is not enough; backupTypeSelected makes the controller act
		// on it.
		detailView.setBackupType(UIBackupType.kVersionedCopy);
		SWTMVCFactory.findController(detailView, OperationSetDetailController.class).backupTypeSelected();
		assertTrue(SWTMVCFactory.findController(detailView.sourcesView, MultipleDVSelectorController.class).acceptFile(sourceDir));
		assertTrue(SWTMVCFactory.findController(detailView.destinationView.volumeView, VolumeDirectorySelectorController.class).acceptFile(destinationDir));
		// Emptying the name the set got makes it unsavable until it is named (checked once saved)
		spinUntil(() -> model.isSavable());
		// Whether a set with an empty name can be saved is read right away, without spinning; the
		// assertion waits until after the save so that the set is still stored.
		detailView.nameText.setText("");
		boolean savableWithoutName = model.isSavable();
		detailView.nameText.setText(name);
		spinUntil(() -> model.isSavable());

		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).saveButtonPressed();
		// Saving is done when the model stops creating and the list shows numSets + 1.
		spinUntil(() -> !model.isCreating() && listView.getNumSets() == numSets + 1);
		assertFalse(savableWithoutName);
		return infoView;
	}

	@Test
	public void newSetIsStored() throws Exception
	{
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		createSet(shell, new OperationSetInfoModel(null), "Letters");
		boolean stored = false;
		// Looks for the name among all stored sets, since earlier tests may have stored others.
		for (OperationSetDisplayInfo storedSet:ObjectStorage.getOperationSetStorage().getOperationSetsForUser())
			stored |= storedSet.getName().equals("Letters");
		assertTrue(stored);
	}

	@Test
	public void runNowQueuesPlanForDaemon() throws Exception
	{
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		MainViewModel mainViewModel = new MainViewModel();
		mainViewModel.setExecutorControl(factory.getExecutorControl());
		// The daemon's queue for plans to run now, not started so nothing runs
		ImmediateExecutionInitiator daemonQueue = new ImmediateExecutionInitiator();
		((ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage()).addInitiator(daemonQueue);
		// The set is made through the main view model's info model, so Run Now goes through the
		// same model.
		OperationSetInfoView infoView = createSet(shell, mainViewModel.getOperationSetInfoModel(), "Pictures");
		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).startBackupButtonPressed();
		// Exactly one plan is queued, and it carries the set's name.
		assertEquals(1, daemonQueue.getQueue().length);
		assertEquals("Pictures", daemonQueue.getQueue()[0].getName());
	}

	/**
	 * Run Now on a new clone set: saving it first and then answering No to the wipe warning runs
	 * nothing.
	 */
	@Test
	public void declinedCloneWipeRunsNothing() throws Exception
	{
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		MainViewModel mainViewModel = new MainViewModel();
		mainViewModel.setExecutorControl(factory.getExecutorControl());
		OperationSetInfoModel model = mainViewModel.getOperationSetInfoModel();
		OperationSetInfoView infoView = new OperationSetInfoView(shell);
		infoView.setModel(model);
		shell.open();
		// Added before the clone set exists, so any Run Now plan for it would land in this queue.
		ImmediateExecutionInitiator daemonQueue = new ImmediateExecutionInitiator();
		((ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage()).addInitiator(daemonQueue);
		OperationSetInfoController controller = SWTMVCFactory.findController(infoView, OperationSetInfoController.class);
		controller.newSetPressed();
		spinUntil(() -> model.isCreating());
		OperationSetDetailView detailView = infoView.getDetailView();
		// Clone copy is the type that brings up the wipe warning that this test declines.
		detailView.setBackupType(UIBackupType.kCloneCopy);
		SWTMVCFactory.findController(detailView, OperationSetDetailController.class).backupTypeSelected();
		assertTrue(SWTMVCFactory.findController(detailView.sourcesView, MultipleDVSelectorController.class).acceptFile(Files.createTempDirectory(tempDir.toPath(), "source").toFile()));
		assertTrue(SWTMVCFactory.findController(detailView.destinationView.volumeView, VolumeDirectorySelectorController.class).acceptFile(Files.createTempDirectory(tempDir.toPath(), "clone").toFile()));
		detailView.nameText.setText("Clone");
		spinUntil(() -> model.isSavable());
		// One-element arrays let the timer lambda count answers and schedule itself again.
		int [] answered = new int[1];
		Runnable [] answer = new Runnable[1];
		// Every 100 ms, presses Save on a "Save the set?" dialog and No on an "Are you sure?"
		// dialog, and keeps scheduling itself until it has pressed two buttons.
		answer[0] = () -> {
			for (Shell dialog:factory.getDisplay().getShells())
			{
				String button = "Save the set?".equals(dialog.getText()) ? "Save" : "Are you sure?".equals(dialog.getText()) ? "No" : null;
				if (button != null)
				{
					PreferencesViewTest.find(dialog, Button.class, button).notifyListeners(SWT.Selection, new Event());
					answered[0]++;
				}
			}
			if (answered[0] < 2)
				factory.getDisplay().timerExec(100, answer[0]);
		};
		factory.getDisplay().timerExec(100, answer[0]);
		// Blocks while the two dialogs are open; the timer answers them on this thread.
		controller.startBackupButtonPressed();
		model.setEditing(false);	// So later tests' saved sets don't ask this model about its changes
		// Exactly two answers means both the save prompt and the wipe warning appeared.
		assertEquals(2, answered[0]);
		// Other tests may have queued plans, so only the clone's name is checked.
		for (ImmediateExecutionPlan queued:daemonQueue.getQueue())
			assertFalse("the declined clone was queued", queued.getName().equals("Clone"));
	}

	@Test
	public void runNowEnabledAfterIncompleteSetDiscarded() throws Exception
	{
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		OperationSetInfoModel model = new OperationSetInfoModel(null);
		OperationSetInfoView infoView = createSet(shell, model, "Music");
		// The number of the set just saved, which is selected again below.
		int savedSet = model.getSelectedSetNum();
		Button runNow = PreferencesViewTest.find(infoView, Button.class, "Run Now");
		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		spinUntil(() -> model.isCreating());
		infoView.getDetailView().nameText.setText("Unfinished");
		// While an unsaved new set is being edited, Run Now is disabled.
		spinUntil(() -> model.isEditing() && !runNow.getEnabled());
		// Selecting another set while editing brings up a dialog, and this timer presses Discard
		// in any open shell that has one.
		factory.getDisplay().timerExec(300, () -> {
			for (Shell dialog:factory.getDisplay().getShells())
			{
				Button discard = PreferencesViewTest.find(dialog, Button.class, "Discard");
				if (discard != null)
					discard.notifyListeners(SWT.Selection, new Event());
			}
		});
		// The call returns once the unfinished set is discarded and the saved set is selected.
		model.setSelectedSet(savedSet);
		assertEquals(savedSet, model.getSelectedSetNum());
		// Run Now must be enabled again for the saved set; the message is what a failure reports.
		assertTrue("Run Now stays disabled for a saved set", runNow.getEnabled());
	}

	@Test
	public void defaultDestinationAddsPredefinedSets() throws Exception
	{
		OperationSetManager setManager = OperationSetManager.getOperationSetManager();
		// The proxy daemon is given to the manager before the default destination is set.
		setManager.setExecutorControl(factory.getExecutorControl());
		File destinationDir = Files.createTempDirectory(tempDir.toPath(), "default").toFile();
		int numSets = setManager.getNumberOfOperationSets();
		DefaultDestinationSelectorModel model = new DefaultDestinationSelectorModel();
		DefaultDestinationSelectorView view = new DefaultDestinationSelectorView(new Shell(factory.getDisplay()));
		view.setModel(model);
		// open() blocks, so the destination is chosen and Set pressed from a timer.
		factory.getDisplay().timerExec(200, () -> {
			SWTMVCFactory.findController(view.destinationView, VolumeDirectorySelectorController.class).acceptFile(destinationDir);
			SWTMVCFactory.findController(view, DefaultDestinationSelectorController.class).setButtonPressed();
		});
		assertTrue(view.open());
		// The manager's default destination is now the chosen folder, compared by absolute path.
		assertEquals(destinationDir.getAbsolutePath(), ((LocalFSBackupDest)setManager.getDefaultDestination()).getDestRoot().getAbsolutePath());
		// As at first start, the predefined sets that fit are added for the new default
		assertTrue(setManager.getNumberOfOperationSets() > numSets);
	}

	@Test
	public void predefinedSetIsAdded() throws Exception
	{
		OperationSetManager setManager = OperationSetManager.getOperationSetManager();
		setManager.setExecutorControl(factory.getExecutorControl());
		File destinationDir = Files.createTempDirectory(tempDir.toPath(), "predefined").toFile();
		// A default destination is needed before predefined sets can be offered for it.
		setManager.setDefaultDestination(LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destinationDir.getPath())));
		MainViewModel mainViewModel = new MainViewModel();
		mainViewModel.setExecutorControl(factory.getExecutorControl());
		// The dialog adds sets through the factory's main view model, so one is registered first.
		factory.setMainViewModel(mainViewModel);
		int numSets = setManager.getNumberOfOperationSets();
		PredefinedSetsSelectorDialog dialog = new PredefinedSetsSelectorDialog(new Shell(factory.getDisplay()));
		dialog.setModel(new PredefinedSetsSelectorModel());
		final boolean [] canAdd = new boolean[1];
		factory.getDisplay().timerExec(300, () -> {
			// Selecting the first predefined set and firing the selection event is what enables
			// Add.
			dialog.setList.select(0);
			dialog.setList.notifyListeners(SWT.Selection, null);
			canAdd[0] = dialog.addButton.getEnabled();
			dialog.addButton.notifyListeners(SWT.Selection, null);
		});
		assertTrue(dialog.open());
		// Add was enabled before it was pressed, and pressing it added exactly one set.
		assertTrue(canAdd[0]);
		assertEquals(numSets + 1, setManager.getNumberOfOperationSets());
	}

	@Test
	public void mismatchedPassPhrasesShowWarning() throws InterruptedException
	{
		PassPhraseEntryModel model = new PassPhraseEntryModel();
		PassPhraseEntryView view = new PassPhraseEntryView(new Shell(factory.getDisplay()));
		view.setModel(model);
		final boolean [] warned = new boolean[1];
		// Both entries are typed and submitted from a timer because open() blocks.
		factory.getDisplay().timerExec(200, () -> {
			view.passPhrase1Text.setText("correct horse");
			view.passPhrase2Text.setText("correct house");
			view.shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			// The first submit, with mismatched entries, must show the warning and leave the
			// dialog open.
			warned[0] = view.warningLabel.getVisible() && !view.shell.isDisposed();
			// Making the second entry match lets the next submit close the dialog with the phrase
			// chosen.
			view.passPhrase2Text.setText("correct horse");
			view.shell.getDefaultButton().notifyListeners(SWT.Selection, null);
		});
		assertEquals(PassPhraseReturnCode.kPasswordSelected, view.open());
		assertTrue(warned[0]);
		// The model keeps the phrase that was accepted, not the mismatched one.
		assertEquals("correct horse", new String(model.getPassPhrase()));
		assertFalse(factory.isRunningModalDialog());
	}
}
