package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF.PassPhraseReturnCode;
import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorController;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.MonitoredProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The set views driven through their controllers under Xvfb, with the object storage in a temp
 * directory and a daemon that only answers which destination types it supports.
 */
public class OperationSetViewsTest
{
	static File tempDir;
	static SWTMVCFactory factory;

	static class TestPreferences extends IndelibleClientPreferences
	{
		TestPreferences() throws IOException
		{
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
		IndelibleBackupClientOIDs.initMappings();
		Logger.getRootLogger().setLevel(Level.INFO);
		factory = SWTMVCFactory.getMVCFactory();
		new TestPreferences();
		factory.setExecutorControl((ExecutorControl)Proxy.newProxyInstance(OperationSetViewsTest.class.getClassLoader(),
				new Class<?>[]{ExecutorControl.class}, (proxy, method, args) ->
					method.getName().equals("getSupportedDestinationTypes") ? new DestinationType[]{DestinationType.kVolumeDestination} : null));
		MonitoredProperties storageProperties = new MonitoredProperties(null, factory);
		storageProperties.setProperty("com.qualatia.indelible.preferencesDir", tempDir.getPath());
		for (String storage:new String[]{"OperationSetStorageDirName", "ExecutionPlanStorageDirName", "ExecutionPlanStatusStorageDirName",
				"MediaSetStorageDirName", "RuleSetStorageDirName", "QueueStorageDir", "InventoryStorageDir", "FileOperationQueueStorageDir"})
		{
			File storageDir = new File(tempDir, storage);
			storageDir.mkdirs();
			storageProperties.setProperty("com.qualatia.indelible.client."+storage, storageDir.getPath());
		}
		LocalObjectStorage.initStorage(storageProperties);
		OperationSetManager.initOperationSetManager(factory);
		OperationSetManager.getOperationSetManager().setExecutionPlanStorage(ObjectStorage.getExecutionPlanStorage());
		OperationSetManager.getOperationSetManager().setExecutionPlanStatusStorage(ObjectStorage.getExecutionPlanStatusStorage());
		OperationSetManager.getOperationSetManager().setOperationSetStorage(ObjectStorage.getOperationSetStorage());
	}

	static void spinUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			if (!factory.getDisplay().readAndDispatch())
				Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	@Test
	public void newSetIsStored() throws Exception
	{
		File sourceDir = Files.createTempDirectory(tempDir.toPath(), "source").toFile();
		Files.write(new File(sourceDir, "letter.txt").toPath(), "Dear reader".getBytes());
		File destinationDir = Files.createTempDirectory(tempDir.toPath(), "destination").toFile();
		Shell shell = new Shell(factory.getDisplay());
		shell.setLayout(new FillLayout());
		OperationSetInfoListView listView = new OperationSetInfoListView(shell);
		OperationSetInfoView infoView = new OperationSetInfoView(shell);
		OperationSetInfoModel model = new OperationSetInfoModel(null);
		listView.setModel(model);
		infoView.setModel(model);
		shell.open();
		spinUntil(() -> !factory.getDisplay().readAndDispatch());

		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		spinUntil(() -> model.isCreating());
		OperationSetDetailView detailView = infoView.getDetailView();
		detailView.setBackupType(UIBackupType.kVersionedCopy);
		SWTMVCFactory.findController(detailView, OperationSetDetailController.class).backupTypeSelected();
		assertTrue(SWTMVCFactory.findController(detailView.sourcesView, MultipleDVSelectorController.class).acceptFile(sourceDir));
		assertTrue(SWTMVCFactory.findController(detailView.destinationView.volumeView, VolumeDirectorySelectorController.class).acceptFile(destinationDir));
		detailView.nameText.setText("Letters");
		spinUntil(() -> model.isSavable());

		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).saveButtonPressed();
		spinUntil(() -> !model.isCreating() && listView.getNumSets() == 1);
		boolean stored = false;
		for (OperationSetDisplayInfo storedSet:ObjectStorage.getOperationSetStorage().getOperationSetsForUser())
			stored |= storedSet.getName().equals("Letters");
		assertTrue(stored);
		assertEquals("Letters", OperationSetManager.getOperationSetManager().getOperationSetAtIndex(0).getName());
		shell.dispose();
	}

	@Test
	public void mismatchedPassPhrasesShowWarning() throws InterruptedException
	{
		PassPhraseEntryModel model = new PassPhraseEntryModel();
		PassPhraseEntryView view = new PassPhraseEntryView(new Shell(factory.getDisplay()));
		view.setModel(model);
		final boolean [] warned = new boolean[1];
		factory.getDisplay().timerExec(200, () -> {
			view.passPhrase1Text.setText("correct horse");
			view.passPhrase2Text.setText("correct house");
			view.shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			warned[0] = view.warningLabel.getVisible() && !view.shell.isDisposed();
			view.passPhrase2Text.setText("correct horse");
			view.shell.getDefaultButton().notifyListeners(SWT.Selection, null);
		});
		assertEquals(PassPhraseReturnCode.kPasswordSelected, view.open());
		assertTrue(warned[0]);
		assertEquals("correct horse", new String(model.getPassPhrase()));
		assertFalse(factory.isRunningModalDialog());
	}
}
