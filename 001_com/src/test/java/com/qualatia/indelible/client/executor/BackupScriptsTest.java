/*
 * Runs a backup set whose before-script is a shell snippet and checks it against what ends up in
 * the destination. The first test has the script write the first source's path into a marker file
 * beside the destination, proving the script ran before the copy. The second test shows a failing
 * script blocks the copy only when abort-on-error is set.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.ExecutionAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A set's before-script runs with the set (ExecutionAction.executeScripts), and a failing one
 * marked abort on error stops the backup.
 */
public class BackupScriptsTest
{
	/**
	 * One executor setup serves every test in the class.
	 */
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void beforeScriptRunsWithTheSet() throws Exception
	{
		Path source = Files.createTempDirectory("ssrc");
		Path destination = Files.createTempDirectory("sdst");
		// A sibling of the destination rather than a child, so the marker is never among the
		// backed-up files.
		Path marker = destination.resolveSibling(destination.getFileName()+".ran");
		Files.write(source.resolve("a.txt"), "backed up\n".getBytes(StandardCharsets.UTF_8));
		// printf %s writes $SOURCE_0 with no trailing newline, so the marker's contents compare
		// exactly with the source path. The final true is the abort-on-error flag.
		BackupExecutionAction backup = backupAction(source, destination, "printf %s \"$SOURCE_0\" > '"+marker+"'\n", true);
		runPlan(backup);
		assertTrue("before-script did not run", Files.isRegularFile(marker));
		assertEquals(source.toString(), new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
		assertTrue("backup did not run after the script", Files.isRegularFile(destination.resolve("a.txt")));
		// Deleted because it lies outside both temporary directories.
		Files.delete(marker);
	}

	@Test
	public void failingBeforeScriptStopsTheBackup() throws Exception
	{
		Path source = Files.createTempDirectory("fsrc");
		Path destination = Files.createTempDirectory("fdst");
		Files.write(source.resolve("a.txt"), "not backed up\n".getBytes(StandardCharsets.UTF_8));
		// exit 3 gives the script a non-zero status.
		runPlan(backupAction(source, destination, "exit 3\n", true));
		assertFalse("backup ran after a failing before-script", Files.exists(destination.resolve("a.txt")));
		// Without abort on error the failure is only logged
		runPlan(backupAction(source, destination, "exit 3\n", false));
		assertTrue(Files.isRegularFile(destination.resolve("a.txt")));
	}
}
