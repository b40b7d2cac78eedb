package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The job IndelibleCmd queues (-source DIR -destination DIR: an immediate plan with one backup
 * action of a simple copy), run by the executor's engine.
 */
public class CommandLineBackupTest
{
	@Test
	public void sourceTreeLandsInDestination() throws Exception
	{
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");	// As README starts the executor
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
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kLaunchGUIOnCompletion, "0");	// No front end to wait for
		LocalObjectStorage.initStorage(IndelibleClientPreferences.getProperties());
		new ControlImplBase();	// Receives the engine's progress messages, as the executor's control does
		new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName)).mkdirs();

		Path source = Files.createTempDirectory("cmdsrc");
		Path destination = Files.createTempDirectory("cmddst");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "first file\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub").resolve("b.txt"), "second file, in a folder\n".getBytes(StandardCharsets.UTF_8));

		// As IndelibleCmd.buildOperationSet and the plan it queues
		LocalBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kSimpleCopyDest);
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		Volume sourceVolume = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString());
		backupSet.addSourceRoot(sourceVolume.getClientFile(source.toString(), source.toString()));
		BackupExecutionAction backupAction = new BackupExecutionAction();
		backupAction.setBackupSet(backupSet);
		ExecutionPlanStorageIF eps = ObjectStorage.getExecutionPlanStorage();
		ImmediateExecutionPlan plan = eps.createImmediateExecutionPlan();
		plan.appendExecutionAction(backupAction);
		plan.setReadyToExecute(true);

		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		engine.queuePlan(plan);
		// An immediate plan is removed from storage once the engine has run it
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null || planStored(eps, (ExecutionPlanID)plan.getOID())))
			Thread.sleep(200);

		for (String relativePath:new String[]{"a.txt", "sub"+File.separator+"b.txt"})
		{
			// A simple copy makes no folder of its own: the source's contents land at the destination's root
			File copy = destination.resolve(relativePath).toFile();
			assertTrue(relativePath+" was not backed up", copy.isFile());
			assertArrayEquals(Files.readAllBytes(source.resolve(relativePath)), Files.readAllBytes(copy.toPath()));
		}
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
