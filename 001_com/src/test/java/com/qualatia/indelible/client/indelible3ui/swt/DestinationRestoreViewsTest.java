/*
 * Runs three SWT tests that reuse the display, MVC factory, temporary folder and object storage
 * set up by OperationSetViewsTest. The first drives RestorePanel with a model whose private plan
 * storage is swapped for a dynamic proxy, which captures the plan the restore button saves so the
 * test can inspect it. The second runs a compare with nothing to take its plan and expects its
 * completion to report a failure within ten seconds. The third adds a folder through the
 * destinations model and waits for both the model and the list view to show one more entry, then
 * selects it and waits for the detail model. Waits go through OperationSetViewsTest.spinUntil
 * until a condition holds.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.linux.LinuxLocalFSBackupDest;
import com.qualatia.indelible.client.RestoreExecutionAction;
import com.qualatia.indelible.client.indelible3ui.CompareToModel;
import com.qualatia.indelible.client.indelible3ui.DestinationsModel;
import com.qualatia.indelible.client.indelible3ui.RestoreController;
import com.qualatia.indelible.client.indelible3ui.RestoreModel;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.async.AsyncCompletion;
import com.qualatia.util.rules.IncludeExcludeRule;

/**
 * The destination and restore views under Xvfb, with the object storage of OperationSetViewsTest.
 */
public class DestinationRestoreViewsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Runs OperationSetViewsTest's setup only if no factory exists yet, so these tests work
		// whether or not that class ran first.
		if (OperationSetViewsTest.factory == null)
			OperationSetViewsTest.setUp();
	}

	/**
	 * Restoring a version into a chosen folder through the panel stores a restore plan to that folder.
	 */
	@Test
	public void restorePanelQueuesRestoreToChosenFolder() throws Exception
	{
		SWTMVCFactory factory = OperationSetViewsTest.factory;
		// Every test folder is made inside the shared temporary folder.
		File backupDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "backup").toFile();
		File sourceDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "source").toFile();
		File restoreDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "restore").toFile();
		LocalFSBackupDest backupDest = new LinuxLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(backupDir.getPath()));
		RestoreModel restoreModel = new RestoreModel();
		restoreModel.setSourceBackupDestination(backupDest, false);
		restoreModel.addSource(new BackupSrc(SystemInfo.getSystemInfo().getClientFileForPath(sourceDir.getPath())), new IncludeExcludeRule());
		// A fixed version time; the test checks only the plan's name and action, not this time.
		restoreModel.setSelectedVersion(new Date(1000000L));
		// The plan goes to the executor's storage, which hands it on; here it is kept
		final ExecutionPlan [] storedPlan = new ExecutionPlan[1];
		final ExecutionPlanStorageIF storage = ObjectStorage.getExecutionPlanStorage();
		// Reflection replaces the model's private executionPlanStorage, so the plan can be caught
		// and inspected.
		Field storageField = RestoreModel.class.getDeclaredField("executionPlanStorage");
		storageField.setAccessible(true);
		storageField.set(restoreModel, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExecutionPlanStorageIF.class},
				(proxy, method, args) -> {
					// Only updateExecutionPlan is intercepted; it keeps the plan and returns that
					// same plan instead of storing it.
					if (method.getName().equals("updateExecutionPlan"))
						return storedPlan[0] = (ExecutionPlan)args[0];
					// Every other call is passed through to the real storage with its original
					// arguments.
					return method.invoke(storage, args);
				}));

		Shell shell = new Shell(factory.getDisplay());
		RestorePanel panel = new RestorePanel(shell);
		panel.setModel(restoreModel);
		ClientFile restoreRoot = SystemInfo.getSystemInfo().getClientFileForPath(restoreDir.getPath());
		// The destination is selected on the model, and the test waits for the model to report it
		// before pressing restore.
		restoreModel.getDestination().setSelected(restoreRoot);
		OperationSetViewsTest.spinUntil(() -> restoreModel.getDestination().isSelected());
		// The restore is started through the controller found under the panel, as a button press
		// would start it.
		SWTMVCFactory.findController(panel, RestoreController.class).restoreButtonPressed();

		// A successful restore press disposes the panel's shell.
		assertTrue(shell.isDisposed());
		// The plan's name ends with the absolute path of the chosen restore folder.
		assertTrue(storedPlan[0].getName().endsWith(restoreRoot.getAbsolutePath()));
		// The plan must hold exactly one action, and that action must be a restore.
		assertEquals(1, storedPlan[0].listExecutionActions().length);
		assertTrue(storedPlan[0].getExecutionAction(0) instanceof RestoreExecutionAction);
	}

	/**
	 * A compare whose plan is gone from storage without having run (here nothing takes it) reports
	 * failure instead of waiting for it forever.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void compareWhosePlanEndedUnstartedFails() throws Exception
	{
		File backupDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "backup").toFile();
		File sourceDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "source").toFile();
		CompareToModel compareModel = new CompareToModel();
		// Real storage and the shared factory's executor control, so the plan reaches storage
		// where nothing takes it.
		compareModel.setExecutionPlanStorage(ObjectStorage.getExecutionPlanStorage());
		compareModel.setExecutorControl(OperationSetViewsTest.factory.getExecutorControl());
		compareModel.setCompareBackupDestination(new LinuxLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(backupDir.getPath())));
		compareModel.getSelectorModel().setSelected(SystemInfo.getSystemInfo().getClientFileForPath(sourceDir.getPath()));
		// Completed with null on success or with the throwable on failure. The assertNotNull below
		// therefore fails on success, and get throws TimeoutException if neither callback comes
		// within 10 s.
		CompletableFuture<Throwable> failure = new CompletableFuture<Throwable>();
		compareModel.runCompare(new AsyncCompletion()
		{
			public void completed(Object result, Object attachment)
			{
				failure.complete(null);
			}

			public void failed(Throwable exc, Object attachment)
			{
				failure.complete(exc);
			}
		});
		assertNotNull(failure.get(10, TimeUnit.SECONDS));
	}

	/**
	 * A folder added as a destination through the destinations screen is listed and, once selected, shown in detail.
	 */
	@Test
	public void addedDestinationIsListedAndShown() throws Exception
	{
		SWTMVCFactory factory = OperationSetViewsTest.factory;
		File destinationDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "newdest").toFile();
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		DestinationsView destinationsView = new DestinationsView(shell);
		DestinationsModel model = new DestinationsModel();
		destinationsView.setModel(model);
		shell.open();
		// The count is taken first because the shared storage may already list destinations from
		// other tests.
		int numDestinations = model.getDestinationListModel().getNumDestinations();
		model.getDestinationListModel().addDestination(SystemInfo.getSystemInfo().getClientFileForPath(destinationDir.getPath()));
		// The new count is awaited in the model first, and then separately in the list view, which
		// catches up on its own.
		model.getDestinationListModel().update();
		OperationSetViewsTest.spinUntil(() -> model.getDestinationListModel().getNumDestinations() == numDestinations + 1);
		DestinationListView listView = SWTMVCFactory.findController(destinationsView, DestinationListView.class);
		OperationSetViewsTest.spinUntil(() -> listView.getNumDestinations() == numDestinations + 1);
		// Selects index numDestinations, one past the entries that existed before the add.
		listView.memberSelected(numDestinations);
		OperationSetViewsTest.spinUntil(() -> model.getDestinationDetailModel().getDestination() != null);
		// Disposes the shell so that no window stays open on the shared display.
		shell.dispose();
	}
}
