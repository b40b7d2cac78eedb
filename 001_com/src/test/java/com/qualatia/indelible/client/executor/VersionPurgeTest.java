package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Versioned backups with automatic removal of old versions keep no more than versionsToKeep
 * earlier versions (BackupExecutionAction.purgeOldVersions, before each run).
 */
public class VersionPurgeTest
{
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");
		IndelibleBackupClientOIDs.initMappings();
		IndelibleClientPreferences.initPreferences(new CheckCorrectDispatchThread()
		{
			public void fireEventsOnDispatchThread(DeferredEventProcessor processor)
			{
				throw new InternalError("Should not be called");
			}

			public boolean isEventDispatchThread()
			{
				return true;
			}
		});
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kLaunchGUIOnCompletion, "0");
		// The executor's log configuration (log4j.logger.com.qualatia.indelible, IndelibleLoggerFactory) makes this logger
		Logger.getLogger("com.qualatia.indelible", new IndelibleLoggerFactory());
		LocalObjectStorage.initStorage(IndelibleClientPreferences.getProperties());
		new ControlImplBase();
		// Removing a version reports its inventory parse through the running executor's control;
		// an executor is made without its start-up (sockets, initiators) and given only that
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Executor executor = (Executor)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Executor.class);
		Field control = Executor.class.getDeclaredField("ecAFUnix");
		control.setAccessible(true);
		control.set(executor, new ExecutorControlImpl(executor));
		Executor.runningExecutor = executor;
		new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName)).mkdirs();
	}

	@Test
	public void purgeKeepsVersionsToKeep() throws Exception
	{
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kRemoveOldVersionsAutomaticallyPropertyName, "Y");
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName, "2");
		Path source = Files.createTempDirectory("vsrc");
		Path destination = Files.createTempDirectory("vdst");
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kVersionedDest);
		dest = stored(dest);	// As the GUI's set reaches the executor's storage, its volume format made afresh
		List<String> made = new ArrayList<String>();
		for (int run = 0; run < 5; run++)
		{
			Files.write(source.resolve("a.txt"), ("run "+run+"\n").getBytes(StandardCharsets.UTF_8));
			BackupSet backupSet = new BackupSet();
			backupSet.addBackupDest(dest);
			backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
			BackupExecutionAction action = new BackupExecutionAction();
			action.setBackupSet(backupSet);
			runPlan(action);
			List<String> folders = versionFolders(destination.resolve(dest.getInfoDirName()).resolve("versions"));
			for (String folder:folders)
				if (!made.contains(folder))
					made.add(folder);
			assertEquals("run "+run+" made no version", run + 1, made.size());
			// The purge runs before each backup, so the two kept versions and this run's remain
			assertEquals("after run "+run, made.subList(Math.max(0, made.size() - 3), made.size()), folders);
			for (String folder:folders)
				assertTrue(Files.isRegularFile(destination.resolve(dest.getInfoDirName()).resolve("versions").resolve(folder+"-versionfiles.xml.gz")));
			Thread.sleep(1100);
		}
		assertEquals("run 4\n", new String(Files.readAllBytes(destination.resolve("a.txt")), StandardCharsets.UTF_8));
	}

	private static List<String> versionFolders(Path versions) throws Exception
	{
		List<String> folders = new ArrayList<String>();
		try (Stream<Path> list = Files.list(versions))
		{
			list.filter(Files::isDirectory).forEach(p -> folders.add(p.getFileName().toString()));
		}
		Collections.sort(folders);
		return folders;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T stored(T object) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			return (T)in.readObject();
		}
	}

	private static void runPlan(ExecutionAction action) throws Exception
	{
		ExecutionPlanStorageIF eps = ObjectStorage.getExecutionPlanStorage();
		ImmediateExecutionPlan plan = eps.createImmediateExecutionPlan();
		plan.appendExecutionAction(action);
		plan.setReadyToExecute(true);
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		engine.queuePlan(plan);
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null || planStored(eps, (ExecutionPlanID)plan.getOID())))
			Thread.sleep(200);
		engine.shutdown();
	}

	private static boolean planStored(ExecutionPlanStorageIF eps, ExecutionPlanID planID)
	{
		try
		{
			return eps.retrieveExecutionPlan(planID) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
