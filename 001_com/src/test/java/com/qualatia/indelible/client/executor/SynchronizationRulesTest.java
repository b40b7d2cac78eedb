package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Synchronization of two folders (SynchronizationScanner.determineAction): an item on one side only is
 * copied when it is newer than the last synchronization or its folder changed since, and is otherwise
 * missing there and handled as the primary's missing-item option says; a file changed on one side since
 * the last synchronization is copied, one changed on both is a conflict and left alone on both sides.
 */
public class SynchronizationRulesTest
{
	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void syncCopiesNewAndChangedDeletesMissingAndSkipsConflicts() throws Exception
	{
		Path primary = Files.createTempDirectory("syncp");
		Path secondary = Files.createTempDirectory("syncs");
		long before = System.currentTimeMillis() - 3600000;	// Well before the first synchronization
		write(primary.resolve("onlyP.txt"), "from primary\n", before);
		write(primary.resolve("changed.txt"), "one\n", before);
		write(primary.resolve("conflict.txt"), "one\n", before);
		Files.createDirectories(primary.resolve("dir"));
		write(primary.resolve("dir").resolve("inner.txt"), "in a folder\n", before);
		write(secondary.resolve("onlyS.txt"), "from secondary\n", before);
		// As IndelibleCmd -synchronize, with missing items deleted
		LocalFSBackupDest primaryDest = makeDest(primary, BackupDest.kSynchronizeDest);
		primaryDest.addOption(BackupDest.kDeleteMissingItems);
		SynchronizationSet set = new SynchronizationSet();
		set.setPrimary(primaryDest);
		set.setSecondary(makeDest(secondary, BackupDest.kSynchronizeDest));
		set = (SynchronizationSet)ObjectStorage.getOperationSetStorage().updateOperationSet(set);
		try
		{
			// Never synchronized: everything on one side only is new and copied to the other
			runPlan(syncAction(set));
			assertEquals("from primary\n", read(secondary.resolve("onlyP.txt")));
			assertEquals("in a folder\n", read(secondary.resolve("dir").resolve("inner.txt")));
			assertEquals("from secondary\n", read(primary.resolve("onlyS.txt")));
			assertEquals("one\n", read(secondary.resolve("conflict.txt")));

			for (Path side:new Path[]{primary, secondary})
				try (Stream<Path> items = Files.walk(side))
				{
					for (Path item:(Iterable<Path>)items::iterator)
						Files.setLastModifiedTime(item, FileTime.fromMillis(before));	// Unchanged since
				}
			long after = System.currentTimeMillis() + 3600000;	// Surely after the first synchronization
			write(primary.resolve("changed.txt"), "two, primary\n", after);
			write(primary.resolve("conflict.txt"), "two, primary\n", after);
			write(secondary.resolve("conflict.txt"), "two, secondary\n", after);
			Files.delete(secondary.resolve("onlyP.txt"));
			runPlan(syncAction(set));
			assertEquals("two, primary\n", read(secondary.resolve("changed.txt")));
			assertEquals("two, primary\n", read(primary.resolve("conflict.txt")));
			assertEquals("two, secondary\n", read(secondary.resolve("conflict.txt")));
			assertFalse("missing on the secondary, not deleted from the primary", Files.exists(primary.resolve("onlyP.txt")));
			assertFalse(Files.exists(secondary.resolve("onlyP.txt")));
			assertEquals("from secondary\n", read(primary.resolve("onlyS.txt")));
		}
		finally
		{
			ObjectStorage.getOperationSetStorage().deleteOperationSet((OperationSetID)set.getOID());
		}
	}

	// As OperationSetInfoModel's run of a stored synchronization set
	private static SynchronizationExecutionAction syncAction(SynchronizationSet set)
	{
		SynchronizationExecutionAction action = new SynchronizationExecutionAction();
		action.setSynchronizationSet(set);
		return action;
	}

	private static void write(Path file, String contents, long modified) throws Exception
	{
		Files.write(file, contents.getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
	}

	private static String read(Path file) throws Exception
	{
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
