/*
 * Runs three tests of versioned local destinations through runPlan. The first turns on automatic
 * removal with two versions kept and backs up a changing file five times. After each run it checks
 * that only the newest three version folders, each with its list file, remain. The other two turn
 * removal off, make three versions, run OldVersionCleanupAction and check that only the oldest
 * version folder goes: once for a plain destination and once for one with a folder per source.
 * Version folders are listed by name from the "versions" folder inside the destination's info
 * folder, and the assertions take that sorted order to be the order in which the folders were
 * made.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OldVersionCleanupAction;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Versioned backups with automatic removal of old versions keep no more than versionsToKeep
 * earlier versions (BackupExecutionAction.purgeOldVersions, before each run).
 */
public class VersionPurgeTest
{
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		// Set up once for the class; every test here runs its plans through runPlan from
		// ExecutorTestSupport.
		ExecutorTestSupport.initRunningExecutor();
	}

	@Test
	public void purgeKeepsVersionsToKeep() throws Exception
	{
		// These preferences are process-wide properties, which is why the later tests set the
		// removal preference again themselves.
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kRemoveOldVersionsAutomaticallyPropertyName, "Y");
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName, "2");
		Path source = Files.createTempDirectory("vsrc");
		Path destination = Files.createTempDirectory("vdst");
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kVersionedDest);
		dest = stored(dest);	// As the GUI's set reaches the executor's storage, its volume format made afresh
		List<String> made = new ArrayList<String>();
		// Each run writes new contents into a.txt, so every backup replaces the file and makes one
		// new version.
		for (int run = 0; run < 5; run++)
		{
			Files.write(source.resolve("a.txt"), ("run "+run+"\n").getBytes(StandardCharsets.UTF_8));
			BackupSet backupSet = new BackupSet();
			backupSet.addBackupDest(dest);
			backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
			BackupExecutionAction action = new BackupExecutionAction();
			action.setBackupSet(backupSet);
			runPlan(action);
			// Version folders sit under destination/<info folder>/versions, listed in name order.
			List<String> folders = versionFolders(destination.resolve(dest.getInfoDirName()).resolve("versions"));
			// made keeps every folder name ever seen, in the order first seen, so purged names
			// stay in it.
			for (String folder:folders)
				if (!made.contains(folder))
					made.add(folder);
			// One new folder per run means made grows by one each run. After run 4, made has 5
			// names and the kept folders must equal made[2..4], the last three; after run 0,
			// subList(0, 1) is the single name.
			assertEquals("run "+run+" made no version", run + 1, made.size());
			// The purge runs before each backup, so the two kept versions and this run's remain
			assertEquals("after run "+run, made.subList(Math.max(0, made.size() - 3), made.size()), folders);
			// Each kept version folder must have a matching "<name>-versionfiles.xml.gz" file
			// beside it in the versions folder.
			for (String folder:folders)
				assertTrue(Files.isRegularFile(destination.resolve(dest.getInfoDirName()).resolve("versions").resolve(folder+"-versionfiles.xml.gz")));
			// Runs are kept more than a second apart; the checks rely on each new folder sorting
			// after the earlier ones.
			Thread.sleep(1100);
		}
		// The top level of the destination always holds the latest copy, here the text of the last
		// run.
		assertEquals("run 4\n", new String(Files.readAllBytes(destination.resolve("a.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void cleanupRemovesOnlyOldestVersion() throws Exception
	{
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kRemoveOldVersionsAutomaticallyPropertyName, "N");
		Path source = Files.createTempDirectory("csrc");
		Path destination = Files.createTempDirectory("cdst");
		LocalFSBackupDest dest = makeDest(destination, BackupDest.kVersionedDest);
		// A file already at the destination is replaced by run 0, so its text ends up in the
		// oldest version.
		Files.write(destination.resolve("a.txt"), "before\n".getBytes(StandardCharsets.UTF_8));	// Replaced by run 0, kept in the oldest version
		for (int run = 0; run < 3; run++)
		{
			Files.write(source.resolve("a.txt"), ("run "+run+"\n").getBytes(StandardCharsets.UTF_8));
			runPlan(backupAction(new BackupExecutionAction(), source, dest));
			Thread.sleep(1100);
		}
		Path versions = destination.resolve(dest.getInfoDirName()).resolve("versions");
		List<String> made = versionFolders(versions);
		// With removal off, three runs leave all three versions.
		assertEquals(3, made.size());
		// made.get(0) is the oldest version, and its modified folder holds the a.txt that run 0
		// replaced.
		assertEquals("before\n", read(versions.resolve(made.get(0)).resolve("modified").resolve("a.txt")));

		// As ManageVersionsModel.runCleanup queues it
		OldVersionCleanupAction cleanup = new OldVersionCleanupAction();
		// The cleanup is given the destination itself rather than a backup set.
		cleanup.setDestinationToClean(dest);
		runPlan(cleanup);
		// Only the oldest folder is gone, so made[1] and made[2] remain, still in name order.
		assertEquals(made.subList(1, 3), versionFolders(versions));
		// The removed version's list file goes with its folder.
		assertFalse(Files.exists(versions.resolve(made.get(0)+"-versionfiles.xml.gz")));
		// Each remaining version holds the text that the next run replaced: version 1 holds run
		// 0's, and version 2 holds run 1's.
		assertEquals("run 0\n", read(versions.resolve(made.get(1)).resolve("modified").resolve("a.txt")));
		assertEquals("run 1\n", read(versions.resolve(made.get(2)).resolve("modified").resolve("a.txt")));
		assertEquals("run 2\n", read(destination.resolve("a.txt")));
	}

	@Test
	public void cleanupOfFolderPerSourceDestination() throws Exception
	{
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kRemoveOldVersionsAutomaticallyPropertyName, "N");
		Path source = Files.createTempDirectory("fsrc");
		Path destination = Files.createTempDirectory("fdst");
		LocalFSBackupDest dest = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(destination.toString()));
		dest.addOption(BackupDest.kVersionedDest);
		// With this option, backups go into a folder named after the source, so the versions path
		// below includes that folder.
		dest.addOption(BackupDest.kCreateNewFolders);	// As the GUI's sets make them
		// Stored in the same way as the first test's destination.
		dest = stored(dest);
		for (int run = 0; run < 3; run++)
		{
			Files.write(source.resolve("a.txt"), ("run "+run+"\n").getBytes(StandardCharsets.UTF_8));
			runPlan(backupAction(new BackupExecutionAction(), source, dest));
			Thread.sleep(1100);
		}
		// The path is destination/<source folder name>/<info folder>/versions, built this way
		// because of kCreateNewFolders.
		Path versions = destination.resolve(source.getFileName().toString()).resolve(dest.getInfoDirName()).resolve("versions");
		List<String> made = versionFolders(versions);
		assertEquals(3, made.size());
		OldVersionCleanupAction cleanup = new OldVersionCleanupAction();
		cleanup.setDestinationToClean(dest);
		runPlan(cleanup);
		// Cleanup finds the versions inside the per-source folder and again removes only the
		// oldest.
		assertEquals(made.subList(1, 3), versionFolders(versions));
	}

	private static String read(Path file) throws Exception
	{
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static List<String> versionFolders(Path versions) throws Exception
	{
		List<String> folders = new ArrayList<String>();
		try (Stream<Path> list = Files.list(versions))
		{
			list.filter(Files::isDirectory).forEach(p -> folders.add(p.getFileName().toString()));
		}
		Collections.sort(folders);
		return folders;
	}
}
