package com.qualatia.indelible.client.executor;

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
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.scripting.Script;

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
import java.security.Security;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The executor's set-up for tests that run plans in its engine on temp folders: preferences, storage,
 * control and log folder as Executor makes them, without its sockets and initiators.
 */
public class ExecutorTestSupport
{
	private static boolean initialized;

	public static synchronized void initExecutor() throws Exception
	{
		if (initialized)
			return;
		initialized = true;
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");	// As README starts the executor
		Security.insertProviderAt(new BouncyCastleProvider(), 2);	// As Executor does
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
		// The executor's log configuration (log4j.logger.com.qualatia.indelible, IndelibleLoggerFactory) makes this logger
		Logger.getLogger("com.qualatia.indelible", new IndelibleLoggerFactory());
		Logger.getLogger("executionEngine.ExecutionPlan", new IndelibleLoggerFactory());	// The engine's logger of actions without own log files, as the executor's log configuration makes it
		LocalObjectStorage.initStorage(IndelibleClientPreferences.getProperties());
		new ControlImplBase();	// Receives the engine's progress messages, as the executor's control does
		new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName)).mkdirs();
	}

	/**
	 * Inventory parses and disc requests go through Executor.runningExecutor's control: an executor is made
	 * without its start-up (sockets, initiators) and given only that.
	 */
	public static synchronized ControlImplBase initRunningExecutor() throws Exception
	{
		initExecutor();
		if (Executor.runningExecutor == null)
		{
			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Executor executor = (Executor)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Executor.class);
			Field control = Executor.class.getDeclaredField("ecAFUnix");
			control.setAccessible(true);
			control.set(executor, new ExecutorControlImpl(executor));
			Executor.runningExecutor = executor;
		}
		return Executor.runningExecutor.getExecutorControlImpl();
	}

	public static LocalFSBackupDest makeDest(Path destination, BackupDestOption option) throws Exception
	{
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(option);
		return stored(dest);
	}

	public static BackupExecutionAction backupAction(BackupExecutionAction action, Path source, BackupDest dest, Path... moreSources) throws Exception
	{
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		for (Path curSource : Stream.concat(Stream.of(source), Stream.of(moreSources)).toArray(Path[]::new))
			backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(curSource.toString()).getClientFile(curSource.toString(), curSource.toString()));
		action.setBackupSet(backupSet);
		return action;
	}

	/** A backup of source to a simple-copy destination, its set running the sh script scriptText before it. */
	public static BackupExecutionAction backupAction(Path source, Path destination, String scriptText, boolean abortOnError) throws Exception
	{
		Path scriptFile = Files.createTempFile("before", ".sh");
		Files.write(scriptFile, ("#!/bin/sh\n"+scriptText).getBytes(StandardCharsets.UTF_8));
		scriptFile.toFile().deleteOnExit();
		Script script = new Script("before", SystemInfo.getSystemInfo().getClientFileForPath(scriptFile.toString()));
		script.setAbortOnError(abortOnError);
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kSimpleCopyDest);
		BackupExecutionAction action = backupAction(new BackupExecutionAction(), source, dest);
		action.getBackupSet().addBeforeExecutionScript(script);
		return action;
	}

	// As the GUI's set reaches the executor's storage: serialized, its transient volume format made afresh for its options
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T stored(T object) throws Exception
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

	/** Queues the action as one immediate plan in a new engine, as IndelibleCmd and the GUI's run now do. */
	public static ExecutionEngine startPlan(ExecutionAction action) throws Exception
	{
		return startPlan(new ExecutionAction[]{action}, null, null);
	}

	private static ExecutionEngine startPlan(ExecutionAction [] actions, ExecutionPlanID [] planID, User initiator) throws Exception
	{
		ExecutionPlanStorageIF eps = ObjectStorage.getExecutionPlanStorage();
		ImmediateExecutionPlan plan = eps.createImmediateExecutionPlan();
		for (ExecutionAction curAction : actions)
			plan.appendExecutionAction(curAction);
		plan.setExecutionInitiatorUser(initiator);
		plan.setReadyToExecute(true);
		if (planID != null)
			planID[0] = (ExecutionPlanID)plan.getOID();
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		engine.queuePlan(plan);
		return engine;
	}

	/** Runs the actions as one immediate plan and returns once the engine is idle and has removed the plan from storage. */
	public static void runPlan(ExecutionAction... actions) throws Exception
	{
		runPlan(actions, null);
	}

	/** As runPlan(action), for a plan the given user started (null: none, as the admin user) */
	public static void runPlan(ExecutionAction action, User initiator) throws Exception
	{
		runPlan(new ExecutionAction[]{action}, initiator);
	}

	private static void runPlan(ExecutionAction [] actions, User initiator) throws Exception
	{
		ExecutionPlanID [] planID = new ExecutionPlanID[1];
		ExecutionEngine engine = startPlan(actions, planID, initiator);
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null || planStored(planID[0])))
			Thread.sleep(200);
		engine.shutdown();
	}

	private static boolean planStored(ExecutionPlanID planID)
	{
		try
		{
			return ObjectStorage.getExecutionPlanStorage().retrieveExecutionPlan(planID) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void waitForEngine(ExecutionEngine engine, long timeout) throws Exception
	{
		long giveUp = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
			Thread.sleep(200);
		engine.shutdown();
	}
}
