/*
 * Runs one simple-copy backup of two small files through a fresh engine, polling the executor's
 * monitor the way the GUI does, then checks the three places the GUI reads the run back from. The
 * set is stored first so that the run's history entry can be looked up by its OID, and the finally
 * block deletes it again. The monitor messages collected must include a completion message and
 * progress lines whose text matches their byte counts. The plan status storage must hold exactly
 * one finished status with a tree log, and the performance reader must report the same totals.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupExecutionActionStatus;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction.ExecutionActionCompletionStatus;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupFileProgress;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorageImpl;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.PerformanceStats;
import com.qualatia.util.logging.LogMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the GUI reads from the executor about a backup run: the monitor's status and messages
 * (ExecutorMonitor), the history (ExecutionPlanStatusStorage, as OperationSetManager and
 * HistoryController read it) and the performance graph's figures (the performance reader of the
 * run's status, as DashboardModel looks it up).
 */
public class ExecutorMonitorTest
{
	/**
	 * Shared by the test. initRunningExecutor makes the executor's control once, and later calls
	 * in the same JVM return that same control.
	 */
	private static ExecutorControlImpl control;

	@BeforeClass
	public static void initExecutor() throws Exception
	{
		control = (ExecutorControlImpl)ExecutorTestSupport.initRunningExecutor();
	}

	@Test
	public void finishedBackupIsReported() throws Exception
	{
		Path source = Files.createTempDirectory("msrc");
		// a.txt holds 6 bytes and b.txt holds 11, so a full copy moves 6 + 11 = 17 bytes, the
		// figure checked against the completion message, the action status and the performance
		// stats.
		Files.write(source.resolve("a.txt"), "12345\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("b.txt"), "1234567890\n".getBytes(StandardCharsets.UTF_8));
		BackupExecutionAction action = backupAction(new BackupExecutionAction(), source, makeDest(Files.createTempDirectory("mdst"), BackupDest.kSimpleCopyDest));
		// The returned set carries the OID that the history lookup and the clean-up in finally
		// both use.
		BackupSet set = (BackupSet)ObjectStorage.getOperationSetStorage().updateOperationSet(action.getBackupSet());	// As the GUI stores its sets
		// The action runs the stored set, so the run is recorded against the same OID that is
		// looked up below.
		action.setBackupSet(set);
		try
		{
			// Uses the default locale's formatting, so grouping separators in larger counts match
			// the progress text.
			NumberFormat number = NumberFormat.getInstance();
			ExecutorMonitor monitor = control.getExecutorMonitor();
			List<LogMessage> messages = new ArrayList<LogMessage>();
			ExecutionEngine engine = startPlan(action);
			// Polling stops after at most 60 seconds even if the engine never goes idle.
			long giveUp = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null))
				messages.addAll(Arrays.asList(monitor.getStatus(200).getMessages()));	// As the GUI polls it
			// With a timeout of 0 the wait loop's condition is false at once, so this call only
			// shuts the engine down. The polling above has already done the waiting.
			waitForEngine(engine, 0);
			// A final read after the engine stops picks up any messages queued since the last
			// poll, along with the idle state.
			ExecutorStatusInfo last = monitor.getStatus(0);
			messages.addAll(Arrays.asList(last.getMessages()));
			assertEquals(EngineStatus.kIdle, last.getStatus());
			BackupCompletedSuccessfullyMessage completed = null;
			for (LogMessage message:messages)
			{
				if (message instanceof BackupCompletedSuccessfullyMessage)
					completed = (BackupCompletedSuccessfullyMessage)message;
				if (message instanceof BackupFileProgress)	// Its text gives the bytes copied out of the total
				{
					BackupFileProgress progress = (BackupFileProgress)message;
					// For example, after 6 of the 17 bytes the text must end in "6 out of 17 bytes
					// to be copied".
					assertTrue(progress.toString(), progress.toString().endsWith(number.format(progress.getTotalBytesCopied())+" out of "+number.format(progress.getTotalBytes())+" bytes to be copied"));
				}
			}
			assertNotNull("no completion reported", completed);
			// The source folder and its two files
			assertEquals(3, completed.getFilesCopied());
			assertEquals(17, completed.getBytesCopied());

			ExecutionPlanStatusStorage epss = control.getExecutionPlanStatusStorage();
			List<ExecutionPlanStatus> setStatuses = epss.getStatusesByBackupSet().get((OperationSetID)set.getOID());
			// One run of this set gives exactly one status.
			assertEquals(1, setStatuses.size());
			ExecutionPlanStatus status = setStatuses.get(0);
			// The same status must also appear in the full list that the history reads.
			assertTrue("history lacks the run", Arrays.asList(epss.getStatuses()).contains(status));
			assertNotNull(status.getPlanFinished());
			assertTrue(new File(status.getTreeLogFilePath().toString()).exists());	// Else OperationSetManager leaves it out of the history
			assertNotNull(epss.getLogFileForExecutionPlanStatus(status.getOID()));
			// The plan held a single action, so its status is the first entry.
			BackupExecutionActionStatus actionStatus = (BackupExecutionActionStatus)status.getStatuses()[0];
			assertEquals(ExecutionActionCompletionStatus.kFinishedSuccessfully, actionStatus.getCompletionStatus());
			// Files backed up and files to be backed up both count the folder, so 3 against 3
			// means nothing was left out.
			assertEquals(3, actionStatus.getFilesBackedUp());
			assertEquals(3, actionStatus.getFilesToBeBackedUp());
			assertEquals(17, actionStatus.getBytesCopied());

			// As the executor exports its performance storage to the GUI
			PerformanceStats stats = new RemotePerformanceInfoReaderStorageImpl(ObjectStorage.getPerformanceInfoReaderStorage())
					.getPerformanceInfoReaderForExecutionPlanStatusID((ExecutionPlanStatusID)status.getOID()).getPerformanceStats();
			assertEquals(3, stats.getTotalFilesCopied());
			assertEquals(17, stats.getTotalBytesCopied());
			assertEquals(3, stats.getTotalFilesToBeCopied());
			assertEquals(3, stats.getFilesScanned());
			// The graph needs at least one sampled point.
			assertTrue(stats.getNumValues() > 0 && stats.getLastValue() != null);
		}
		finally
		{
			// Removes the stored set so that later tests in this JVM do not find it in storage.
			ObjectStorage.getOperationSetStorage().deleteOperationSet((OperationSetID)set.getOID());
		}
	}
}
