package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SystemShutdownEvent;
import com.qualatia.indelible.client.SystemStartupEvent;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.linux.LinuxVolumeManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event initiator runs a stored plan on the start-up event and when its volume is mounted, as
 * OperationSetManager stores the plan and the Executor wires the initiator to the engine and the plan
 * storage.
 */
public class EventInitiatorTest
{
	private static ExecutionPlanStorageCore eps;
	private static ExecutionEngine engine;
	private static EventExecutionInitiator initiator;
	private ScheduledExecutionPlan plan;

	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
		eps = (ExecutionPlanStorageCore)ObjectStorage.getExecutionPlanStorage();
		engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		initiator = new EventExecutionInitiator();
		initiator.addExecutionEngine(engine);
		eps.addInitiator(initiator);
		initiator.start();
	}

	@Test
	public void startupEventRunsPlan() throws Exception
	{
		Path source = Files.createTempDirectory("evsrc");
		Path destination = Files.createTempDirectory("evdst");
		Files.write(source.resolve("a.txt"), "at start-up\n".getBytes(StandardCharsets.UTF_8));
		storePlan(backupAction(new BackupExecutionAction(), source, makeDest(destination, BackupDest.kSimpleCopyDest)), new SystemStartupEvent());
		initiator.processEvent(new SystemStartupEvent());	// As Executor's start-up timer does
		assertRuns(destination.resolve("a.txt"));
	}

	/**
	 * The destination is a bind mount: mounted while the set is made, as the GUI takes the mount
	 * event's volume from the chosen destination, then unmounted and mounted again.
	 */
	@Test
	public void volumeMountedEventRunsPlan() throws Exception
	{
		Path source = Files.createTempDirectory("mntsrc");
		Path backing = Files.createTempDirectory("mntdisk");
		Path mountPoint = Files.createTempDirectory("mnt");
		Files.write(source.resolve("a.txt"), "on mount\n".getBytes(StandardCharsets.UTF_8));
		assumeTrue("cannot bind-mount here (needs root)", run("mount", "--bind", backing.toString(), mountPoint.toString()));
		try
		{
			Volume volume = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(mountPoint.toString());
			storePlan(backupAction(new BackupExecutionAction(), source, makeDest(mountPoint, BackupDest.kSimpleCopyDest)), new VolumeMountedEvent(volume));
			assertTrue(run("umount", mountPoint.toString()));
			Thread.sleep(LinuxVolumeManager.kPollInterval + 500);	// The mount poller sees it gone
			assertTrue(run("mount", "--bind", backing.toString(), mountPoint.toString()));
			assertRuns(backing.resolve("a.txt"));
		}
		finally
		{
			run("umount", mountPoint.toString());
		}
	}

	/**
	 * The GUI saves an edited schedule as a copy of the plan: once the start-up event is swapped for
	 * another event, or for a date only, start-up no longer runs it.
	 */
	@Test
	public void replacedEventNoLongerRunsPlan() throws Exception
	{
		for (Object newEvent:new Object[]{new SystemShutdownEvent(), new Date(System.currentTimeMillis() + 3600000)})
		{
			Path source = Files.createTempDirectory("edsrc");
			Path destination = Files.createTempDirectory("eddst");
			Files.write(source.resolve("a.txt"), "not at start-up\n".getBytes(StandardCharsets.UTF_8));
			storePlan(backupAction(new BackupExecutionAction(), source, makeDest(destination, BackupDest.kSimpleCopyDest)), new SystemStartupEvent());
			ScheduledExecutionPlan edited = stored(plan);
			edited.clearDatesAndEvents();
			if (newEvent instanceof Date)
				edited.addExecutionAtDate((Date)newEvent);
			else
				edited.addInitiatorEvent((InitiatorEvent)newEvent);
			eps.updateExecutionPlan(edited, false);
			initiator.processEvent(new SystemStartupEvent());
			Thread.sleep(1000);
			while (engine.howBusy() > 0 || engine.getExecutingPlan() != null)
				Thread.sleep(200);
			assertFalse(Files.exists(destination.resolve("a.txt")));
			deletePlan();
		}
	}

	/** The plan storage is the executor's own, which keeps plans with events */
	@After
	public void deletePlan() throws Exception
	{
		if (plan != null)
			eps.deleteExecutionPlan((ExecutionPlanID)plan.getOID());
		plan = null;
	}

	private void storePlan(BackupExecutionAction action, InitiatorEvent event) throws Exception
	{
		plan = eps.createScheduledExecutionPlan();
		plan.appendExecutionAction(stored(action));
		plan.addInitiatorEvent(stored(event));
		eps.updateExecutionPlan(plan, true);
	}

	private static void assertRuns(Path backedUp) throws Exception
	{
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && !Files.isRegularFile(backedUp))
			Thread.sleep(200);
		assertTrue("plan did not run", Files.isRegularFile(backedUp));
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
			Thread.sleep(200);
	}

	private static boolean run(String... command) throws Exception
	{
		return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
	}
}
