package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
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
 * Pause, resume and abort of a running plan through the engine (ExecutionEnginePauseAbort), the plan
 * held in a slow before-script of its set.
 */
public class EnginePauseAbortTest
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
	public void pausedPlanWaitsUntilResumed() throws Exception
	{
		Path source = Files.createTempDirectory("psrc");
		Path destination = Files.createTempDirectory("pdst");
		Path started = destination.resolveSibling(destination.getFileName()+".started");
		Files.write(source.resolve("a.txt"), "paused\n".getBytes(StandardCharsets.UTF_8));
		ExecutionEngine engine = startPlan(backupAction(source, destination, "touch '"+started+"'\nsleep 1\n", false), started);
		engine.pause();
		Thread.sleep(3000);	// The script ends; the backup stops at its next check for a pause
		assertEquals(EngineStatus.kBackupPaused, engine.getStatus());
		assertFalse("backup went on while paused", Files.exists(destination.resolve("a.txt")));
		engine.resume();
		waitForEngine(engine, 60000);
		assertFalse(EngineStatus.kBackupPaused.equals(engine.getStatus()));
		assertTrue("backup did not go on after resume", Files.isRegularFile(destination.resolve("a.txt")));
		Files.delete(started);
	}

	@Test
	public void abortedPlanStops() throws Exception
	{
		Path source = Files.createTempDirectory("asrc");
		Path destination = Files.createTempDirectory("adst");
		Path started = destination.resolveSibling(destination.getFileName()+".started");
		Files.write(source.resolve("a.txt"), "aborted\n".getBytes(StandardCharsets.UTF_8));
		ExecutionEngine engine = startPlan(backupAction(source, destination, "touch '"+started+"'\nsleep 60\n", false), started);
		long abortTime = System.currentTimeMillis();
		engine.abort();
		waitForEngine(engine, 30000);
		assertTrue("abort did not stop the script", System.currentTimeMillis() - abortTime < 20000);
		assertFalse("backup ran after abort", Files.exists(destination.resolve("a.txt")));
		Files.delete(started);
	}

	private static BackupExecutionAction backupAction(Path source, Path destination, String scriptText, boolean abortOnError) throws Exception
	{
		Path scriptFile = Files.createTempFile("slow", ".sh");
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

	private static ExecutionEngine startPlan(BackupExecutionAction action, Path started) throws Exception
	{
		ExecutionPlanStorageIF eps = ObjectStorage.getExecutionPlanStorage();
		ImmediateExecutionPlan plan = eps.createImmediateExecutionPlan();
		plan.appendExecutionAction(action);
		plan.setReadyToExecute(true);
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		engine.queuePlan(plan);
		long giveUp = System.currentTimeMillis() + 30000;
		while (!Files.exists(started))
		{
			if (System.currentTimeMillis() > giveUp)
				fail("the plan's script did not start");
			Thread.sleep(50);
		}
		return engine;
	}

	private static void waitForEngine(ExecutionEngine engine, long timeout) throws Exception
	{
		long giveUp = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
			Thread.sleep(200);
		engine.shutdown();
	}
}
