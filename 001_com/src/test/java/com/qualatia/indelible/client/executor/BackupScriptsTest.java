package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.qualatia.util.scripting.Script;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A set's before-script runs with the set (ExecutionAction.executeScripts), and a failing one
 * marked abort on error stops the backup.
 */
public class BackupScriptsTest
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
		new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName)).mkdirs();
	}

	@Test
	public void beforeScriptRunsWithTheSet() throws Exception
	{
		Path source = Files.createTempDirectory("ssrc");
		Path destination = Files.createTempDirectory("sdst");
		Path marker = destination.resolveSibling(destination.getFileName()+".ran");
		Files.write(source.resolve("a.txt"), "backed up\n".getBytes(StandardCharsets.UTF_8));
		BackupExecutionAction backup = backupAction(source, destination, "printf %s \"$SOURCE_0\" > '"+marker+"'\n", true);
		runPlan(backup);
		assertTrue("before-script did not run", Files.isRegularFile(marker));
		assertEquals(source.toString(), new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
		assertTrue("backup did not run after the script", Files.isRegularFile(destination.resolve("a.txt")));
		Files.delete(marker);
	}

	@Test
	public void failingBeforeScriptStopsTheBackup() throws Exception
	{
		Path source = Files.createTempDirectory("fsrc");
		Path destination = Files.createTempDirectory("fdst");
		Files.write(source.resolve("a.txt"), "not backed up\n".getBytes(StandardCharsets.UTF_8));
		runPlan(backupAction(source, destination, "exit 3\n", true));
		assertFalse("backup ran after a failing before-script", Files.exists(destination.resolve("a.txt")));
		// Without abort on error the failure is only logged
		runPlan(backupAction(source, destination, "exit 3\n", false));
		assertTrue(Files.isRegularFile(destination.resolve("a.txt")));
	}

	private static BackupExecutionAction backupAction(Path source, Path destination, String scriptText, boolean abortOnError) throws Exception
	{
		Path scriptFile = Files.createTempFile("before", ".sh");
		Files.write(scriptFile, ("#!/bin/sh\n"+scriptText).getBytes(StandardCharsets.UTF_8));
		scriptFile.toFile().deleteOnExit();
		Script script = new Script("before", SystemInfo.getSystemInfo().getClientFileForPath(scriptFile.toString()));
		script.setAbortOnError(abortOnError);
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kSimpleCopyDest);
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
		backupSet.addBeforeExecutionScript(script);
		BackupExecutionAction action = new BackupExecutionAction();
		action.setBackupSet(backupSet);
		return action;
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
