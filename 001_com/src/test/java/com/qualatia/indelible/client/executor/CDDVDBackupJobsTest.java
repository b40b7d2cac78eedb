package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.ExecutionAction.ExecutionActionCompletionStatus;
import com.qualatia.indelible.client.ExecutionActionStatus;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.FrontEndRemote;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RestoreExecutionAction;
import com.qualatia.indelible.client.mediasets.DatePatternVolumeSet;
import com.qualatia.indelible.client.mediasets.MediaInfo;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DiscInfo;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.discburning.standin.FolderDiscBurning;
import com.qualatia.util.rules.IncludeExcludeRule;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

/**
 * Backups to the CD/DVD destination, burned by the folder burner, and the restore that reads their
 * discs back through the executor's control.
 */
public class CDDVDBackupJobsTest
{
	@Test
	public void backupOfTwoSourcesNeedingTwoDiscsBurnsTwoAndRestoresBothFromThem() throws Exception
	{
		Path source = Files.createTempDirectory("cdsrc"), source2 = Files.createTempDirectory("cdsrc2");
		Path discs = Files.createTempDirectory("discs");
		byte[] aBytes = new byte[12000000], bBytes = new byte[12000000], cBytes = new byte[1000];
		new Random(1).nextBytes(aBytes);
		new Random(2).nextBytes(bBytes);
		new Random(3).nextBytes(cBytes);
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.bin"), aBytes);
		Files.write(source.resolve("sub").resolve("b.bin"), bBytes);
		Files.write(source2.resolve("c.bin"), cBytes);
		initExecutor();
		IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.MaxSessionSize", "20000000");	// A session limit lets any file be split
		BackupExecutionAction backup = burn(source, discs, "20000000", source2);	// 18000000 usable: b.bin goes partly on each disc, c.bin on the second

		File[] burned = discs.toFile().listFiles();
		assertEquals("discs burned", 2, burned.length);
		Arrays.sort(burned);
		// Both discs carry the set's date and time, and the saved media set's volumes are those discs
		assertTrue(burned[0].getName(), burned[0].getName().matches("Test +\\d+-\\w+-\\d+ \\d\\d\\.\\d\\d( \\w+)? +#1"));
		assertEquals(burned[0].getName().replace("#1", "#2"), burned[1].getName());
		Iterator<MediaInfo> usedMedia = ((LocalCDDVDBackupDest)backup.getBackupSet().getBackupDestinations()[0]).getMediaSet().getUsedMediaIterator();
		for (File curDisc : burned)
			assertEquals(curDisc.getName(), usedMedia.next().getMediaName());
		assertArrayEquals(aBytes, Files.readAllBytes(find(discs, "a.bin")));
		assertTrue(find(discs, "b.bin.0.spt").startsWith(burned[0].toPath()));
		assertTrue(find(discs, "b.bin.1.spt").startsWith(burned[1].toPath()));
		assertTrue(find(discs, "c.bin").startsWith(burned[1].toPath()));
		// The last disc's info names the other disc, as the multi-volume restore reads it
		DiscInfo lastDisc = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(burned[1].getPath())).loadDiscInfo(null);
		assertTrue(lastDisc.isLastVolume());
		assertEquals("disc numbers count from 0", 1, lastDisc.getDiscNumber());
		assertEquals(1, lastDisc.getOtherVolumes().length);
		assertEquals(burned[0].getName(), lastDisc.getOtherVolumes()[0].getMediaName());

		// With no GUI connected the control answers each disc request with null; here the user
		// inserts a disc asked for and chooses its folder, as SWTMVCFactory lets them: the last disc, still in
		// the drive (offered last), then the first
		FrontEndRemote user = (FrontEndRemote)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{FrontEndRemote.class}, (proxy, method, args) -> {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("selectNextVolumeForRestore"))
				return SystemInfo.getSystemInfo().getClientFileForPath(discs.resolve(((String[])args[0])[((String[])args[0]).length - 1]).toString());
			if (method.getName().equals("loadSpecificVolume"))
				return SystemInfo.getSystemInfo().getClientFileForPath(discs.resolve(((VolumeInfo)args[0]).getMediaName()).toString());
			return null;
		});
		ControlImplBase control = initRunningExecutor();
		control.addFrontEndRemote(user);
		try
		{
			// The last disc's inventory holds both sources and the first disc's root; the plan restores the
			// second source first, whose restore reads the first disc last
			BackupSrc[] srcs = backup.getBackupSet().getBackupSrcs();
			// Into the folder chosen, then each source into a new folder there
			for (boolean createNewFolder : new boolean[]{false, true})
			{
				Path restoreTo = Files.createTempDirectory("cdto");
				Date started = new Date();
				runPlan(restoreActions(burned[1], new BackupSrc[]{srcs[1], srcs[0]}, restoreTo, createNewFolder));
				for (ExecutionPlanStatus curStatus : ObjectStorage.getExecutionPlanStatusStorage().getStatuses())
					if (!curStatus.getPlanStarted().before(started))
						for (ExecutionActionStatus curActionStatus : curStatus.getStatuses())
							assertEquals(ExecutionActionCompletionStatus.kFinishedSuccessfully, curActionStatus.getCompletionStatus());
				assertArrayEquals(aBytes, Files.readAllBytes(find(restoreTo, "a.bin")));
				assertArrayEquals(bBytes, Files.readAllBytes(find(restoreTo, "b.bin")));
				assertEquals("sub", find(restoreTo, "b.bin").getParent().getFileName().toString());
				assertArrayEquals(cBytes, Files.readAllBytes(find(restoreTo, "c.bin")));
			}
		}
		finally
		{
			control.removeFrontEndRemote(user);
		}
	}

	@Test
	public void failedBurnWithNoGUIEndsTheBackupWithErrors() throws Exception
	{
		Path source = Files.createTempDirectory("cdsrc");
		Path discs = Files.createTempDirectory("discs");
		Files.write(source.resolve("a.txt"), "on a disc too small for its folders\n".getBytes());
		Date started = new Date();
		burn(source, discs, "4096");	// The folders' 2048-byte entries alone overfill it: every burn fails

		// With no front end shouldContinueAfterError answers false: the failed burn is not retried,
		// the backup ends with errors and nothing reaches a disc
		assertEquals("nothing burned", 0, discs.toFile().list().length);
		ExecutionActionStatus burnStatus = null;
		for (ExecutionPlanStatus curStatus : ObjectStorage.getExecutionPlanStatusStorage().getStatuses())
			if (!curStatus.getPlanStarted().before(started) && Arrays.stream(curStatus.getBackupDests()).anyMatch(d -> d instanceof LocalCDDVDBackupDest))
				burnStatus = curStatus.getStatuses()[0];
		assertEquals(ExecutionActionCompletionStatus.kFinishedWithErrors, burnStatus.getCompletionStatus());
	}

	// As CDDVDSelectorBase builds the destination, with the disc in the drive used
	private static BackupExecutionAction burn(Path source, Path discs, String mediaSize, Path... moreSources) throws Exception
	{
		initRunningExecutor();
		IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.CDDVDPrestagingDir", Files.createTempDirectory("stage").toString());
		System.setProperty(FolderDiscBurning.kDirProperty, discs.toString());
		System.setProperty(FolderDiscBurning.kMediaSizeProperty, mediaSize);
		LocalCDDVDBackupDest dest = LocalCDDVDBackupDest.getLocalCDDVDBackupDest();
		dest.setMultipleSessions(true);
		dest.setSplitLargeFiles(true);
		dest.setPrestage(true);
		dest.setUseMediaInDrive(true);
		dest.setMediaSet(ObjectStorage.getMediaSetStorage().updateMediaSet(new DatePatternVolumeSet("Test ", "")));	// As the GUI saves a new set's
		dest.setOptions(new BackupDestOption[]{BackupDest.kVersionedRemovableDest, BackupDest.kCreateNewFolders, BackupDest.kLeaveMissingItems});
		BackupExecutionAction backup = backupAction(new BackupExecutionAction(), source, stored(dest), moreSources);
		dest = null;
		// The executor's storage holds the media set weakly; collections during the backup find it only
		// as strongly held as the backup holds it
		Thread collector = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				System.gc();
				LockSupport.parkNanos(20000000L);
			}
		});
		collector.start();
		try
		{
			runPlan(backup);
		}
		finally
		{
			collector.interrupt();
		}
		return backup;
	}

	// As DestinationDetailModel opens a CD/DVD set (its last disc, read as a folder destination) and
	// RestoreModel.addSource / runRestore restore the whole sources from it, one destination object for all
	private static RestoreExecutionAction[] restoreActions(File lastDiscDir, BackupSrc[] srcs, Path restoreTo, boolean createNewFolder) throws Exception
	{
		LocalFSBackupDest lastDisc = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(lastDiscDir.getPath()));
		lastDisc.readInfo();
		RemoteRestoreServer server = ((ExecutorControlImpl)Executor.runningExecutor.getExecutorControlImpl()).getRemoteBackupServer(lastDisc, null, false);
		RemoteRestoreSession session = server.startRestoreSession();
		session.setTrashCanUser(SystemInfo.getSystemInfo().getUser());
		session.loadInventory();
		InventoryID tempInventoryID = server.getTempInventoryID();
		server.close();
		RestoreExecutionAction[] restores = new RestoreExecutionAction[srcs.length];
		for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
		{
			RestoreDescription description = new RestoreDescription(lastDisc, srcs[curSrcNum], SystemInfo.getSystemInfo().getClientFileForPath(restoreTo.toString()), new Date(), 0, 0, createNewFolder, tempInventoryID);
			IncludeExcludeRule rule = new IncludeExcludeRule();
			rule.setRoot(File.separator, false);
			rule = rule.translate(lastDisc.getDestRootForSource(srcs[curSrcNum]).getFilePath().getPathRelativeTo(lastDisc.getRoot().getFilePath()).makeAbsolute());
			rule.setInverted(true);
			description.addExclude(rule);
			restores[curSrcNum] = new RestoreExecutionAction();
			restores[curSrcNum].setRestoreDescription(description);
		}
		return restores;
	}

	private static Path find(Path root, String name) throws Exception
	{
		Path found = Files.walk(root).filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
		assertTrue(name + " not under " + root, found != null);
		return found;
	}
}
