/*
 * Points both log folders at a temp folder and sets retention to 7 days. It creates two daily
 * executor logs, two verbose execution logs and two plan statuses, half dated 10 days ago and half
 * dated 3 days ago. After a LogFileCleanUpAction runs through the executor's engine, the checks
 * compare what remains with each item's age.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LogFileCleanUpAction;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The daily and start-up log clean-up removes the logs and plan statuses older than the days to
 * retain and keeps the newer ones.
 */
public class LogFileCleanUpTest
{
	@Test
	public void oldLogsAndStatusesRemoved() throws Exception
	{
		initExecutor();
		Path logs = Files.createTempDirectory("logs");
		// The executor and user log folders both point at the same temp folder, so whichever one
		// the clean-up scans, it finds these files.
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName, logs.toString());
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kUserLogFileDirectoryPropertyName, logs.toString());
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kDaysToRetainLogFilesPropertyName, "7");	// Default 14
		// With 7 days retained, 10 days ago falls outside the window and 3 days ago falls inside
		// it.
		Date old = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
		Date fresh = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The quoted suffix is literal, so names are a date and time to the second followed by
		// .execlog.
		SimpleDateFormat verbose = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'execlog'");
		Path[] oldLogs = {Files.createFile(logs.resolve("executor.log."+day.format(old))), Files.createFile(logs.resolve(verbose.format(old)))};
		Path[] freshLogs = {Files.createFile(logs.resolve("executor.log."+day.format(fresh))), Files.createFile(logs.resolve(verbose.format(fresh)))};
		ExecutionPlanStatusStorage statuses = ObjectStorage.getExecutionPlanStatusStorage();
		// The date argument back-dates this status to the same 10 days as the old logs.
		ExecutionPlanStatus oldStatus = statuses.createExecutionPlanStatus(new ScheduledExecutionPlan(), null, null, null, old, true);
		ExecutionPlanStatus freshStatus = statuses.createExecutionPlanStatus(new ScheduledExecutionPlan(), null, null, null, fresh, true);

		// runPlan returns once the engine is idle and the plan has left storage, so the clean-up
		// has finished before the checks below.
		runPlan(new LogFileCleanUpAction());
		for (Path oldLog:oldLogs)
			assertFalse(oldLog+" kept", Files.exists(oldLog));
		for (Path freshLog:freshLogs)
			assertTrue(freshLog+" removed", Files.exists(freshLog));
		assertFalse("old status kept", statuses.getObjects().contains(oldStatus));
		// deleteObject's result shows the fresh status was still stored, and the call removes it,
		// leaving the storage as the test found it.
		assertTrue("fresh status removed", statuses.deleteObject(freshStatus.getOID()));
	}
}
