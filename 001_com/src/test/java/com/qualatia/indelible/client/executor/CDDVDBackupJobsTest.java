package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.mediasets.DatePatternVolumeSet;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.DiscInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.discburning.standin.FolderDiscBurning;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * A backup to the CD/DVD destination that needs two discs, burned by the folder burner.
 */
public class CDDVDBackupJobsTest
{
	@Test
	public void backupNeedingTwoDiscsBurnsTwo() throws Exception
	{
		initExecutor();

		Path source = Files.createTempDirectory("cdsrc");
		Path discs = Files.createTempDirectory("discs");
		IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.CDDVDPrestagingDir", Files.createTempDirectory("stage").toString());
		System.setProperty(FolderDiscBurning.kDirProperty, discs.toString());
		System.setProperty(FolderDiscBurning.kMediaSizeProperty, "1000000");	// 900000 usable: the two files need two discs
		byte[] aBytes = new byte[600000], bBytes = new byte[600000];
		new Random(1).nextBytes(aBytes);
		new Random(2).nextBytes(bBytes);
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.bin"), aBytes);
		Files.write(source.resolve("sub").resolve("b.bin"), bBytes);

		// As CDDVDSelectorBase builds it, with the disc in the drive used
		LocalCDDVDBackupDest dest = LocalCDDVDBackupDest.getLocalCDDVDBackupDest();
		dest.setMultipleSessions(true);
		dest.setSplitLargeFiles(true);
		dest.setPrestage(true);
		dest.setUseMediaInDrive(true);
		dest.setMediaSet(new DatePatternVolumeSet("Test ", ""));
		dest.setOptions(new BackupDestOption[]{BackupDest.kVersionedRemovableDest, BackupDest.kLeaveMissingItems});
		BackupSet backupSet = new BackupSet();
		backupSet.addBackupDest(dest);
		backupSet.addSourceRoot(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(source.toString()).getClientFile(source.toString(), source.toString()));
		BackupExecutionAction backup = new BackupExecutionAction();
		backup.setBackupSet(backupSet);
		runPlan(backup);

		File[] burned = discs.toFile().listFiles();
		assertEquals("discs burned", 2, burned.length);
		Arrays.sort(burned);
		assertArrayEquals(aBytes, Files.readAllBytes(find(discs, "a.bin")));
		assertArrayEquals(bBytes, Files.readAllBytes(find(discs, "b.bin")));
		assertTrue(find(discs, "b.bin").getParent().getFileName().toString().equals("sub"));
		// The last disc's info names the other disc, as the multi-volume restore reads it
		DiscInfo lastDisc = null;
		for (File curDisc : burned)
		{
			DiscInfo info = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(curDisc.getPath())).loadDiscInfo(null);
			if (info.isLastVolume())
				lastDisc = info;
		}
		assertTrue("no last disc", lastDisc != null);
		assertEquals("disc numbers count from 0", 1, lastDisc.getDiscNumber());
		assertEquals(1, lastDisc.getOtherVolumes().length);
		assertTrue(new File(discs.toFile(), lastDisc.getOtherVolumes()[0].getMediaName()).isDirectory());
	}

	private static Path find(Path discs, String name) throws Exception
	{
		Path found = Files.walk(discs).filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
		assertTrue(name + " not on a disc", found != null);
		return found;
	}
}
