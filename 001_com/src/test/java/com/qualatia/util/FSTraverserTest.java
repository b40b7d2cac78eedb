/*
 * Tests FSTraverser through a subclass that records each callback as a name: files bare,
 * directories marked '>' on entry and '<' on exit. A four-file tree under a temp root must give
 * the expected order for a full scan and for a restart from a ScannerRestartInfo at a/y. A
 * FileTreeRemover pass over the same tree must then delete it. The second test covers
 * SubDirectoryOfRule excludes.
 */
package com.qualatia.util;

import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class FSTraverserTest
{
	static class RecordingTraverser extends FSTraverser
	{
		ArrayList<String> visited = new ArrayList<String>();

		RecordingTraverser()
		{
			super(Logger.getLogger(FSTraverserTest.class));
		}

		@Override
		public void handleFile(FileLike curFile, PauserControlleeIF pauser)
		{
			// Directories reach handleFile too, before preprocessDirectory, which is why names
			// such as "a" appear both bare and with '>' in the expected lists.
			visited.add(curFile.getName());
		}

		/**
		 * Left empty so mount points add nothing to the record.
		 */
		@Override
		public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser)
		{
		}

		@Override
		public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser)
		{
			visited.add(">" + curDirectory.getName());
		}

		@Override
		public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser)
		{
			visited.add("<" + curDirectory.getName());
		}
	}

	private static File makeTree() throws IOException
	{
		File root = Files.createTempDirectory("fstraverser").toFile();
		// Created out of order; the expected lists require children to be visited sorted by name.
		for (String curPath : new String[] {"c/z", "b", "a/y", "a/x"})
		{
			File curFile = new File(root, curPath);
			// mkdirs creates a and c as needed; b's parent is the root itself.
			curFile.getParentFile().mkdirs();
			curFile.createNewFile();
		}
		return root;
	}

	@Test
	public void visitsInOrderAndRestarts() throws Exception
	{
		File root = makeTree();
		ClientFile rootCF = SystemInfo.getSystemInfo().getClientFileForFile(root);
		RecordingTraverser traverser = new RecordingTraverser();
		traverser.setSourceRoot(rootCF);
		traverser.scan(new PauseAbort(null));
		String rootName = root.getName();
		// Root is reported as a file and then entered; a's x and y follow in name order, b as a
		// plain file, c entered and left, and finally the root left.
		Assert.assertEquals(Arrays.asList(rootName, ">" + rootName, "a", ">a", "x", "y", "<a", "b", "c", ">c", "z", "<c", "<" + rootName), traverser.visited);

		traverser = new RecordingTraverser();
		traverser.setSourceRoot(rootCF);
		traverser.setStartPoint(new ScannerRestartInfo(rootCF.getChild("a").getChild("y")));
		traverser.scan(new PauseAbort(null));
		// Restarting at a/y drops the bare root and "a" entries and x; the enclosing directories
		// are only re-entered with '>', then the scan goes on from y.
		Assert.assertEquals(Arrays.asList(">" + rootName, ">a", "y", "<a", "b", "c", ">c", "z", "<c", "<" + rootName), traverser.visited);

		FileTreeRemover remover = new FileTreeRemover(Logger.getLogger(FSTraverserTest.class));
		remover.setSourceRoot(rootCF);
		remover.scan(new PauseAbort(null));
		Assert.assertFalse(root.exists());
	}

	/**
	 * "Not in c/z" as an exclude leaves only z, and c above it is still entered; "in c/z" leaves
	 * everything else, c included.
	 */
	@Test
	public void subDirectoryExcludesKeepTheFoldersAbove() throws Exception
	{
		File root = makeTree();
		ClientFile rootCF = SystemInfo.getSystemInfo().getClientFileForFile(root);
		RecordingTraverser traverser = new RecordingTraverser();
		traverser.setSourceRoot(rootCF);
		traverser.addExcludeRule(new SubDirectoryOfRule(new File(root, "c/z"), false));
		traverser.scan(new PauseAbort(null));
		Assert.assertTrue(traverser.visited.contains("z"));
		Assert.assertFalse(traverser.visited.contains("b") || traverser.visited.contains("x"));

		traverser = new RecordingTraverser();
		traverser.setSourceRoot(rootCF);
		traverser.addExcludeRule(new SubDirectoryOfRule(new File(root, "c/z"), true));
		traverser.scan(new PauseAbort(null));
		String rootName = root.getName();
		// The same list as the full scan without z: c is still entered and left, and only its
		// excluded child is gone.
		Assert.assertEquals(Arrays.asList(rootName, ">" + rootName, "a", ">a", "x", "y", "<a", "b", "c", ">c", "<c", "<" + rootName), traverser.visited);
	}
}
