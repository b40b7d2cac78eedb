/*
 * Drives pause, resume and abort on a running engine. A before-script creates a marker file and
 * then sleeps, and startPlan returns only once that marker exists, so each command reaches a plan
 * already inside its script. The tests judge the outcome by whether the source file reached the
 * destination and by how long abort took.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatia.indelible.client.BackupExecutionAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause, resume and abort of a running plan through the engine (ExecutionEnginePauseAbort), the plan
 * held in a slow before-script of its set.
 */
public class EnginePauseAbortTest
{
	/**
	 * Shared executor setup for both tests.
	 */
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void pausedPlanWaitsUntilResumed() throws Exception
	{
		Path source = Files.createTempDirectory("psrc");
		Path destination = Files.createTempDirectory("pdst");
		Path started = destination.resolveSibling(destination.getFileName()+".started");
		Files.write(source.resolve("a.txt"), "paused\n".getBytes(StandardCharsets.UTF_8));
		// A one-second script: the pause is requested while it runs, and the three-second wait
		// below outlasts it.
		ExecutionEngine engine = startPlan(backupAction(source, destination, "touch '"+started+"'\nsleep 1\n", false), started);
		engine.pause();
		Thread.sleep(3000);	// The script ends; the backup stops at its next check for a pause
		assertEquals(EngineStatus.kBackupPaused, engine.getStatus());
		assertFalse("backup went on while paused", Files.exists(destination.resolve("a.txt")));
		engine.resume();
		// Waits up to 60000 ms for the resumed plan to finish.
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
		// Sleeps 60 seconds, so finishing within 20 seconds of the abort proves the script was
		// stopped rather than waited out.
		ExecutionEngine engine = startPlan(backupAction(source, destination, "touch '"+started+"'\nsleep 60\n", false), started);
		long abortTime = System.currentTimeMillis();
		engine.abort();
		waitForEngine(engine, 30000);
		assertTrue("abort did not stop the script", System.currentTimeMillis() - abortTime < 20000);
		assertFalse("backup ran after abort", Files.exists(destination.resolve("a.txt")));
		Files.delete(started);
	}

	/**
	 * Overloads the statically imported startPlan; the qualified call avoids recursion. It polls
	 * every 50 ms for the marker file and gives up after 30 seconds, where fail throws and ends
	 * the loop.
	 */
	private static ExecutionEngine startPlan(BackupExecutionAction action, Path started) throws Exception
	{
		ExecutionEngine engine = ExecutorTestSupport.startPlan(action);
		long giveUp = System.currentTimeMillis() + 30000;
		while (!Files.exists(started))
		{
			if (System.currentTimeMillis() > giveUp)
				fail("the plan's script did not start");
			Thread.sleep(50);
		}
		return engine;
	}
}
