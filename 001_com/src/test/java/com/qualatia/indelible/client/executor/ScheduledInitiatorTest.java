package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled initiator runs a stored plan when its date comes, as OperationSetManager schedules it
 * and the Executor wires the initiator to the engine and the plan storage.
 */
public class ScheduledInitiatorTest
{
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void duePlanRuns() throws Exception
	{
		Path source = Files.createTempDirectory("schsrc");
		Path destination = Files.createTempDirectory("schdst");
		Files.write(source.resolve("a.txt"), "scheduled\n".getBytes(StandardCharsets.UTF_8));
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kSimpleCopyDest);
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
		BackupExecutionAction action = new BackupExecutionAction();
		action.setBackupSet(backupSet);

		ExecutionPlanStorageCore eps = (ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage();
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		ScheduledExecutionInitiator initiator = new ScheduledExecutionInitiator(eps);
		initiator.addExecutionEngine(engine);
		eps.addInitiator(initiator);
		initiator.start();

		ScheduledExecutionPlan plan = eps.createScheduledExecutionPlan();
		plan.appendExecutionAction(action);
		plan.addExecutionAtDate(new Date(System.currentTimeMillis() + 2000));
		eps.updateExecutionPlan(plan, true);
		assertTrue("not run before its date", !Files.exists(destination.resolve("a.txt")));
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && !Files.isRegularFile(destination.resolve("a.txt")))
			Thread.sleep(200);
		assertTrue("scheduled plan did not run", Files.isRegularFile(destination.resolve("a.txt")));
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
			Thread.sleep(200);
		engine.shutdown();
	}
}
