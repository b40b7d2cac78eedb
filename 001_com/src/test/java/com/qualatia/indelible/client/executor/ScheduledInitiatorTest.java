/*
 * Runs two tests against the executor's plan storage and a ScheduledExecutionInitiator registered
 * with it. The first test builds a simple-copy backup of a temporary folder and starts a Linux
 * engine and an initiator. It stores a plan that is due two seconds later and polls until the
 * copied file appears. The second test checks monitor order: while one thread holds the storage's
 * monitor, it saves a plan, waits until the initiator's thread is blocked on that same monitor,
 * and then saves again. Both tests use the storage that ExecutorTestSupport.initExecutor sets up
 * once for the class.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled initiator runs a stored plan when its date comes, as OperationSetManager schedules it
 * and the Executor wires the initiator to the engine and the plan storage.
 */
public class ScheduledInitiatorTest
{
	/**
	 * Runs once before any test of the class, so both tests share one plan storage from
	 * ObjectStorage.
	 */
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void duePlanRuns() throws Exception
	{
		// Fresh temporary folders for each run, so no file from an earlier run can satisfy the
		// checks below.
		Path source = Files.createTempDirectory("schsrc");
		Path destination = Files.createTempDirectory("schdst");
		Files.write(source.resolve("a.txt"), "scheduled\n".getBytes(StandardCharsets.UTF_8));
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		// The checks below read a.txt directly under the destination folder, so this option must
		// place copies there.
		dest.addOption(BackupDest.kSimpleCopyDest);
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		// The source root is looked up through the volume that holds the path, with the path
		// passed as both arguments.
		backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
		BackupExecutionAction action = new BackupExecutionAction();
		action.setBackupSet(backupSet);

		ExecutionPlanStorageCore eps = (ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage();
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		// The engine is registered with ExecutorStatus before it starts, and it is shut down at
		// the end of the test.
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		ScheduledExecutionInitiator initiator = new ScheduledExecutionInitiator(eps);
		// The initiator hands due plans to this engine; adding it to the storage lets the storage
		// call it when a plan is saved.
		initiator.addExecutionEngine(engine);
		eps.addInitiator(initiator);
		initiator.start();

		ScheduledExecutionPlan plan = eps.createScheduledExecutionPlan();
		plan.appendExecutionAction(action);
		// Due 2000 ms from now, which leaves room for the check right after the save to see that
		// nothing has run yet.
		plan.addExecutionAtDate(new Date(System.currentTimeMillis() + 2000));
		eps.updateExecutionPlan(plan, true);
		assertTrue("not run before its date", !Files.exists(destination.resolve("a.txt")));
		// One 60-second deadline bounds both polling loops, each of which checks every 200 ms.
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && !Files.isRegularFile(destination.resolve("a.txt")))
			Thread.sleep(200);
		assertTrue("scheduled plan did not run", Files.isRegularFile(destination.resolve("a.txt")));
		// Waits until the engine is idle and has no executing plan, so the shutdown below does not
		// cut a run short.
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
			Thread.sleep(200);
		engine.shutdown();
	}

	/**
	 * A plan saved while the scheduler reads its queue through the plan storage: the storage calls the
	 * initiators while it holds its own monitor, so the scheduler must not hold its monitor while it reads.
	 */
	@Test
	public void planSavedWhileSchedulerReadsItsQueue() throws Exception
	{
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kWakeFromPowerLevelPropertyName, "2");	// The default: the scheduler reads its plans for their wake-ups
		ExecutionPlanStorageCore eps = (ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage();
		ScheduledExecutionInitiator initiator = new ScheduledExecutionInitiator(eps);
		eps.addInitiator(initiator);
		initiator.start();
		ScheduledExecutionPlan plan = eps.createScheduledExecutionPlan();
		// Due an hour from now, so the plan is only queued and never runs during the test.
		plan.addExecutionAtDate(new Date(System.currentTimeMillis() + 3600000));
		// Carries any throwable from the saver thread back to the test thread for the assertNull
		// below.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread saver = new Thread(() -> {
			try
			{
				// The saver takes the storage's monitor first, so the initiator, reading its queue
				// through the storage, has to block on it.
				synchronized (eps)
				{
					eps.updateExecutionPlan(plan, false);	// Queues the plan: the scheduler wakes and reads its queue
					long giveUp = System.currentTimeMillis() + 20000;
					LockInfo blockedOn = null;
					// The loop exits when the initiator's thread is blocked on a lock whose
					// identity hash equals the storage's, or after 20 s, since LockInfo gives only
					// a class name and an identity hash.
					while (System.currentTimeMillis() < giveUp && (blockedOn == null || blockedOn.getIdentityHashCode() != System.identityHashCode(eps)))
					{
						Thread.sleep(10);
						// getLockInfo is null while the thread is neither blocked nor waiting,
						// which keeps the loop going.
						blockedOn = ManagementFactory.getThreadMXBean().getThreadInfo(initiator.myThread.getId()).getLockInfo();
					}
					// This second save calls the initiators while the saver holds the storage and
					// the initiator's thread waits for it; the save returns only if the initiator
					// does not hold a monitor that this call needs.
					eps.updateExecutionPlan(plan, false);
				}
			} catch (Throwable t)
			{
				failure.set(t);
			}
		});
		// A daemon thread, so a saver that stays stuck cannot keep the JVM alive after the
		// assertions fail.
		saver.setDaemon(true);
		saver.start();
		// The 30-second join outlasts the saver's own 20-second wait, so a live saver here means
		// it stayed stuck.
		saver.join(30000);
		assertFalse("saving a plan while the scheduler reads its queue deadlocked", saver.isAlive());
		assertNull(failure.get());
		// Removes the hour-ahead plan so that it does not remain in the shared storage for later
		// tests.
		eps.deleteExecutionPlan((ExecutionPlanID)plan.getOID());
	}
}
