/*
 * Each test builds temp source and destination folders and runs backups through runPlan. It then
 * restores, compares or changes keys, and checks the result on disk or in the comparison.
 * restoreAction opens a restore server on the destination, loads the inventory for the chosen
 * version and builds a RestoreDescription around an inverted exclude rule on the source's folder.
 * assertSameTree checks that a.txt has the expected contents and that sub/b.txt matches its
 * original. Compares go through runCompare, which asks for the compare root from another thread so
 * the scan can finish. status then reads each file's result from that root.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.CompareExecutionAction;
import com.qualatia.indelible.client.EncryptedBackupExecutionAction;
import com.qualatia.indelible.client.EncryptedRestoreExecutionAction;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RemoveDestinationInfoAction;
import com.qualatia.indelible.client.RestoreExecutionAction;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.logging.CompareProgress;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItem;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreServerImpl;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.LogMessage;
import com.qualatia.util.rules.IncludeExcludeRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.crypto.spec.PBEKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Restore of a chosen version to a chosen folder, and encrypted backup and restore, as the GUI's
 * DestinationDetailModel / RestoreModel build them, run by the executor's engine.
 */
public class RestoreJobsTest
{
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		// This class's own initExecutor shadows the statically imported one, so the call is
		// qualified. Unqualified, it would call itself.
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void olderVersionRestoresToChosenFolder() throws Exception
	{
		Path source = Files.createTempDirectory("rsrc");
		Path destination = Files.createTempDirectory("rdst");
		Path restoreTo = Files.createTempDirectory("rto");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "version one\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub").resolve("b.txt"), "in a folder\n".getBytes(StandardCharsets.UTF_8));
		// Mode bits and a fixed modify time are set so the restore is checked for keeping
		// metadata, not only bytes.
		Files.setPosixFilePermissions(source.resolve("sub").resolve("b.txt"), PosixFilePermissions.fromString("rwxr-x---"));
		Files.setLastModifiedTime(source.resolve("sub").resolve("b.txt"), FileTime.fromMillis(1500000000000L));
		// A relative link, whose target the restore must keep as written.
		Files.createSymbolicLink(source.resolve("link"), Paths.get("sub/b.txt"));
		LocalFSBackupDest dest = makeDest(destination, BackupDest.kVersionedDest);
		BackupExecutionAction backup = backupAction(new BackupExecutionAction(), source, dest);
		runPlan(backup);
		// The pause puts the second backup at least a second after the first, so the two runs give
		// distinct versions.
		Thread.sleep(1100);
		Files.write(source.resolve("a.txt"), "version two, longer\n".getBytes(StandardCharsets.UTF_8));
		runPlan(backupAction(new BackupExecutionAction(), source, dest));

		RemoteRestoreSession session = new RemoteRestoreServerImpl(dest.getRestoreServer(null, null, true, null, false), 0).startRestoreSession();
		BackupSrc src = backup.getBackupSet().getBackupSrcs()[0];	// As DestinationDetailModel.getSources, for a destination without a folder per source
		VersionInfo [] versions = session.listVersionsForSource(src, FilePath.getFilePath("/"));
		// After sorting, versions[0] is taken as the first backup, whose a.txt held "version one".
		Arrays.sort(versions);
		// Using >= allows for more versions than the two runs made.
		assertTrue("two versions expected, got "+versions.length, versions.length >= 2);
		// Restoring as of the first version's date must bring back the old a.txt, though the
		// source now holds version two.
		runPlan(restoreAction(new RestoreExecutionAction(), dest, src, versions[0].getVersionDate(), restoreTo));
		assertSameTree(restoreTo, "version one\n", source.resolve("sub").resolve("b.txt"));
		Path b = Files.walk(restoreTo).filter(p -> p.getFileName().toString().equals("b.txt")).findFirst().get();
		// The mode and modify time set on the source must survive the backup and the restore.
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(b)));
		assertEquals(1500000000000L, Files.getLastModifiedTime(b).toMillis());
		// b's parent is sub, so its sibling "link" is the restored link at the restore root, which
		// must still point to sub/b.txt.
		assertEquals(Paths.get("sub/b.txt"), Files.readSymbolicLink(b.getParent().resolveSibling("link")));

		// As DestinationManageModel: the destination's information goes, the backed up files stay
		runPlan(new RemoveDestinationInfoAction(dest));
		// No path named after the destination's information folder may remain.
		assertTrue(Files.walk(destination).noneMatch(p -> p.getFileName().toString().equals(dest.getInfoDirName())));
		// a.txt sits at the destination root because this destination has no folder per source.
		assertTrue(Files.isRegularFile(destination.resolve("a.txt")));
	}

	@Test
	public void incrementalBackupCopiesOnlyChangedFilesAndRestores() throws Exception
	{
		Path source = Files.createTempDirectory("isrc");
		Path destination = Files.createTempDirectory("idst");
		Path restoreTo = Files.createTempDirectory("ito");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "level zero\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub").resolve("b.txt"), "unchanged\n".getBytes(StandardCharsets.UTF_8));
		LocalFSBackupDest dest = makeDest(destination, BackupDest.kIncrementalDest);
		runPlan(backupAction(new BackupExecutionAction(), source, dest));
		Thread.sleep(1100);
		Files.write(source.resolve("a.txt"), "level one, changed\n".getBytes(StandardCharsets.UTF_8));
		BackupExecutionAction incremental = backupAction(new BackupExecutionAction(), source, dest);
		incremental.getBackupSet().setIncrementalLevel(1);	// As SourceDestinationSelectorModel for an incremental set
		runPlan(incremental);
		// A full folder with both files, an incremental folder with the changed one only
		assertEquals("an unchanged file is copied once", 1, Files.walk(destination).filter(p -> p.getFileName().toString().equals("b.txt")).count());
		// The changed file must appear under a folder whose name contains "incremental-" and must
		// hold the source's new bytes.
		Path changed = Files.walk(destination).filter(p -> p.getFileName().toString().equals("a.txt") && p.toString().contains("incremental-")).findFirst().orElse(null);
		assertTrue("no incremental copy of the changed file", changed != null);
		assertArrayEquals(Files.readAllBytes(source.resolve("a.txt")), Files.readAllBytes(changed));

		// As DestinationDetailModel.getSources: the destination's sources are its full and incremental folders.
		// Restored in that order to one folder, they give the latest state.
		BackupSrc [] levels = new RemoteRestoreServerImpl(dest.getRestoreServer(null, null, true, null, false), 0).startRestoreSession().getSources();
		Arrays.sort(levels, Comparator.comparing(level -> level.getBackupSrcRootPath().getName()));	// "full-..." before "incremental-..."
		assertEquals(2, levels.length);
		// Restoring the full level and then the incremental one into a single folder lets the
		// incremental a.txt overwrite the full one, leaving "level one, changed".
		for (BackupSrc level:levels)
			runPlan(restoreAction(new RestoreExecutionAction(), dest, level, new Date(), restoreTo));
		assertSameTree(restoreTo, "level one, changed\n", source.resolve("sub").resolve("b.txt"));
	}

	@Test
	public void encryptedBackupRestoresOnlyWithItsPassPhrase() throws Exception
	{
		Path source = Files.createTempDirectory("esrc");
		Path destination = Files.createTempDirectory("edst");
		Path restoreTo = Files.createTempDirectory("eto");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "secret one\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub").resolve("b.txt"), "secret in a folder\n".getBytes(StandardCharsets.UTF_8));
		LocalFSBackupDest dest = makeDest(destination, BackupDest.kVersionedDest);
		dest.addOption(BackupDest.kPasswordProtectedDest);
		dest.setEncryptionKeys(new EncryptionKeys(new PBEKeySpec("right phrase".toCharArray()), true));	// As OperationSetInfoModel.saveSet
		// The option and keys are set before the round trip through serialization, so the copy the
		// engine gets carries both, as the GUI's saved set would.
		dest = stored(dest);
		BackupExecutionAction backup = backupAction(new EncryptedBackupExecutionAction(), source, dest);
		runPlan(backup);
		// No stored file may match a.txt's plain bytes.
		for (Path stored:Files.walk(destination).filter(Files::isRegularFile).toArray(Path[]::new))
			assertTrue(stored+" stored in clear", !Arrays.equals(Files.readAllBytes(stored), "secret one\n".getBytes(StandardCharsets.UTF_8)));

		try
		{
			// Decrypting the private key with the wrong phrase must throw, and any exception
			// counts.
			dest.getEncryptionKeys().decryptDecryptionKey(new PBEKeySpec("wrong phrase".toCharArray()));	// As RestoreController
			fail("wrong pass phrase accepted");
		}
		catch (Exception expected)
		{
		}
		// checkPassPhrase gives the same answer without throwing.
		assertTrue(!dest.getEncryptionKeys().checkPassPhrase(new PBEKeySpec("wrong phrase".toCharArray())));
		PrivateKey key = dest.getEncryptionKeys().decryptDecryptionKey(new PBEKeySpec("right phrase".toCharArray()));
		BackupSrc src = backup.getBackupSet().getBackupSrcs()[0];
		EncryptedRestoreExecutionAction restore = new EncryptedRestoreExecutionAction();
		// Only the decrypted private key is handed to the restore action.
		restore.setDecryptionKey(key);
		runPlan(restoreAction(restore, dest, src, new Date(), restoreTo));
		assertSameTree(restoreTo, "secret one\n", source.resolve("sub").resolve("b.txt"));

		// Another destination's key decrypts nothing
		Path wrongTo = Files.createTempDirectory("ewrong");
		EncryptedRestoreExecutionAction wrongRestore = new EncryptedRestoreExecutionAction();
		// A key pair made from another phrase decrypts with that phrase, giving a valid key that
		// does not belong to this destination.
		wrongRestore.setDecryptionKey(new EncryptionKeys(new PBEKeySpec("other".toCharArray()), false).decryptDecryptionKey(new PBEKeySpec("other".toCharArray())));
		runPlan(restoreAction(wrongRestore, dest, src, new Date(), wrongTo));
		// Whatever the run leaves under wrongTo, no file may hold a.txt's plaintext.
		for (Path restored:Files.walk(wrongTo).filter(Files::isRegularFile).toArray(Path[]::new))
			assertTrue(restored+" decrypted with a wrong key", !Arrays.equals(Files.readAllBytes(restored), "secret one\n".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void passPhraseChangeReachesDestinationAndItsSet() throws Exception
	{
		LocalFSBackupDest dest = makeDest(Files.createTempDirectory("pdst"), BackupDest.kVersionedDest);
		dest.addOption(BackupDest.kPasswordProtectedDest);
		dest.setEncryptionKeys(new EncryptionKeys(new PBEKeySpec("old phrase".toCharArray()), true));
		// Writes the destination's information, keys included, to disk, so readInfo below can read
		// it back.
		dest.writeInfo();
		OperationSetStorage setStorage = ObjectStorage.getOperationSetStorage();
		// The set is stored with this destination, so the change can be checked in the set's own
		// copy.
		OperationSetID setID = (OperationSetID)setStorage.updateOperationSet(backupAction(new BackupExecutionAction(), Files.createTempDirectory("psrc"), dest).getBackupSet()).getOID();
		try
		{
			// As DestinationManageModel.changePassPhrase, through the RMI copy of the destination
			((ExecutorControlImpl)initRunningExecutor()).changePassword(stored(dest), "old phrase".toCharArray(), "new phrase".toCharArray(), "new hint");
			// A new object for the same root, filled from disk, shows what the change wrote.
			LocalFSBackupDest read = LocalFSBackupDest.getLocalFSBackupDest(dest.getRoot());
			read.readInfo();
			BackupDest setDest = ((BackupSet)setStorage.retrieveOperationSet(setID)).getBackupDestinations()[0];
			// Both the on-disk info and the stored set's copy must accept the new phrase, refuse
			// the old one and carry the new hint.
			for (BackupDest changed:new BackupDest[]{read, setDest})
			{
				assertTrue(changed.getEncryptionKeys().checkPassPhrase(new PBEKeySpec("new phrase".toCharArray())));
				assertTrue(!changed.getEncryptionKeys().checkPassPhrase(new PBEKeySpec("old phrase".toCharArray())));
				assertEquals("new hint", changed.getEncryptionHint());
			}
		}
		finally
		{
			// The set is removed even if a check fails.
			setStorage.deleteOperationSet(setID);
		}
	}

	@Test
	public void compareFindsAddedChangedAndRemoved() throws Exception
	{
		Path primary = Files.createTempDirectory("cmpa");
		Path secondary = Files.createTempDirectory("cmpb");
		// Truncated to whole milliseconds of a second, so for example 12345 ms becomes 12000,
		// giving both sides identical times.
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (Path side:new Path[]{primary, secondary})
		{
			// Same contents and times (a read leaves a recent access time after the modify time alone)
			Files.write(side.resolve("same.txt"), "same\n".getBytes(StandardCharsets.UTF_8));
			// setTimes takes the modify, access and creation times. The null leaves creation
			// alone, so modify is 60 s and access is 30 s before now.
			Files.getFileAttributeView(side.resolve("same.txt"), BasicFileAttributeView.class).setTimes(FileTime.fromMillis(now - 60000), FileTime.fromMillis(now - 30000), null);
		}
		Files.write(primary.resolve("changed.txt"), "one\n".getBytes(StandardCharsets.UTF_8));
		// Different contents and lengths: 4 bytes against 12.
		Files.write(secondary.resolve("changed.txt"), "two, longer\n".getBytes(StandardCharsets.UTF_8));
		Files.write(primary.resolve("added.txt"), "new\n".getBytes(StandardCharsets.UTF_8));
		Files.write(secondary.resolve("removed.txt"), "gone\n".getBytes(StandardCharsets.UTF_8));
		// A file on one side and a folder of the same name on the other must be reported as a type
		// change.
		Files.write(primary.resolve("kind"), "a file here\n".getBytes(StandardCharsets.UTF_8));
		Files.createDirectory(secondary.resolve("kind"));
		CompareExecutionAction compare = new CompareExecutionAction();	// As CompareToModel, with a folder as the other side
		compare.setPrimaryFilePath(FilePath.getFilePath(primary.toString()));
		compare.setSecondaryFilePath(FilePath.getFilePath(secondary.toString()));
		// Contents are compared as well as metadata.
		compare.setCompareData(true);
		runCompare(compare);
		assertEquals(CompareResult.ChangeStatus.kNoChange, status(compare, "same.txt"));
		assertEquals(CompareResult.ChangeStatus.kDataChange, status(compare, "changed.txt"));
		assertEquals(CompareResult.ChangeStatus.kPrimaryOnly, status(compare, "added.txt"));
		assertEquals(CompareResult.ChangeStatus.kSecondaryOnly, status(compare, "removed.txt"));
		assertEquals(CompareResult.ChangeStatus.kTypeChange, status(compare, "kind"));
	}

	@Test
	public void compareWithVersionedDestinationShowsOnlyChangedFile() throws Exception
	{
		Path source = Files.createTempDirectory("cvsrc");
		Files.write(source.resolve("a.txt"), "backed up\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("b.txt"), "unchanged\n".getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(source.resolve("b.txt"), FileTime.fromMillis(1500000000000L));	// Its creation time is not its modify time, and a copy's is its own
		LocalFSBackupDest dest = makeDest(Files.createTempDirectory("cvdst"), BackupDest.kVersionedDest);
		dest.addOption(BackupDest.kCreateNewFolders);	// As the GUI's sets make them
		BackupExecutionAction backup = backupAction(new BackupExecutionAction(), source, dest);
		runPlan(backup);
		Files.write(source.resolve("a.txt"), "changed since\n".getBytes(StandardCharsets.UTF_8));
		// As CompareToModel from a destination's detail, no single source checked (DestinationDetailController passes none)
		CompareExecutionAction compare = new CompareExecutionAction();
		compare.setPrimaryFilePath(FilePath.getFilePath(source.toString()));
		compare.setSecondaryBackupDest(dest);
		compare.setCompareData(true);
		// getStatus(0) below reads the messages the compare left in this monitor.
		ExecutorMonitor monitor = initRunningExecutor().getExecutorMonitor();	// As CompareResultsModel takes its counts
		runCompare(compare);
		assertEquals(CompareResult.ChangeStatus.kDataChange, status(compare, "a.txt"));
		assertEquals(CompareResult.ChangeStatus.kNoChange, status(compare, "b.txt"));
		CompareProgress last = null;
		// The last CompareProgress message holds the final counts.
		for (LogMessage message:monitor.getStatus(0).getMessages())
			if (message instanceof CompareProgress)
				last = (CompareProgress)message;
		// The folder and its two files, the changed one different
		assertEquals(3, last.getFilesScanned());
		assertEquals(1, last.getFilesDifferent());
	}

	private static void runCompare(CompareExecutionAction compare) throws Exception
	{
		// runPlan blocks until the plan is done, so the request for the root has to come from this
		// helper thread, started first.
		Thread resumer = new Thread(() -> {
			// The scan waits until the front end asks for the result root
			long giveUp = System.currentTimeMillis() + 30000;
			// The helper stops at the first non-null root or after 30 seconds, and an interrupt
			// ends it early.
			while (compare.getCompareRoot() == null && System.currentTimeMillis() < giveUp)
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		});
		resumer.start();
		runPlan(compare);
		// Joining makes sure the helper has ended before any result is read.
		resumer.join();
	}

	private static CompareResult.ChangeStatus status(CompareExecutionAction compare, String name) throws Exception
	{
		// Only top-level entries are looked up, which is where every file in these compares sits.
		RemoteBackupItem item = compare.getCompareRoot().getChild(name);
		assertTrue(name+" not in the comparison", item != null);
		// Each compared item carries its CompareResult under the scanner's property name.
		return ((CompareResult)item.getProperty(TreeCompareScanner.kComparisonResultsPropertyName)).getChangeStatus();
	}

	// As RestoreModel.addSource and runRestore: the whole source, rule rebased on its folder in the destination
	private static ExecutionAction restoreAction(RestoreExecutionAction action, LocalFSBackupDest dest, BackupSrc src, Date version, Path restoreTo) throws Exception
	{
		IncludeExcludeRule rule = new IncludeExcludeRule();
		rule.setRoot(File.separator, false);
		// translate moves the rule from the root folder to the source's folder inside the
		// destination.
		rule = rule.translate(dest.getDestRootForSource(src).getFilePath());
		// As DestinationDetailModel opens the destination and loads its inventory, and RestoreModel passes it on
		RemoteRestoreServerImpl server = new RemoteRestoreServerImpl(dest.getRestoreServer(null, null, true, null, false), 0);
		RemoteRestoreSession session = server.startRestoreSession();
		// The session is set to the chosen version before its inventory is loaded.
		session.setVersionTime(version, 0);
		session.loadInventory();
		// The ID is read before the server is closed and goes into the description for the engine
		// to use.
		InventoryID inventoryID = server.getTempInventoryID();
		server.close();
		RestoreDescription description = new RestoreDescription(dest, src, SystemInfo.getSystemInfo().getClientFileForPath(restoreTo.toString()), version, 0, 0, false, inventoryID);
		// The rule is inverted before it is added as an exclude, so it keeps the source's folder
		// rather than dropping it.
		rule.setInverted(true);
		description.addExclude(rule);
		action.setRestoreDescription(description);
		return action;
	}

	private static void assertSameTree(Path restoreTo, String aContents, Path bOriginal) throws Exception
	{
		// a.txt may be at any depth under restoreTo, while b.txt must sit in a folder named sub.
		Path a = Files.walk(restoreTo).filter(p -> p.getFileName().toString().equals("a.txt")).findFirst().orElse(null);
		Path b = Files.walk(restoreTo).filter(p -> p.getFileName().toString().equals("b.txt")).findFirst().orElse(null);
		assertTrue("a.txt not restored under "+restoreTo, a != null);
		assertTrue("b.txt not restored under "+restoreTo, b != null && b.getParent().getFileName().toString().equals("sub"));
		assertArrayEquals(aContents.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(a));
		assertArrayEquals(Files.readAllBytes(bOriginal), Files.readAllBytes(b));
	}
}
