package com.qualatia.indelible.client.indeliblecmd;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The job IndelibleCmd queues (-source DIR -destination DIR: an immediate plan with one backup
 * action of a simple copy), run by the executor's engine.
 */
public class CommandLineBackupTest
{
	@Test
	public void sourceTreeLandsInDestination() throws Exception
	{
		initExecutor();

		Path source = Files.createTempDirectory("cmdsrc");
		Path destination = Files.createTempDirectory("cmddst");
		Files.createDirectories(source.resolve("sub"));
		Files.write(source.resolve("a.txt"), "first file\n".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("sub").resolve("b.txt"), "second file, in a folder\n".getBytes(StandardCharsets.UTF_8));

		// IndelibleCmd's own option parsing and set, in the action it queues
		IndelibleCmd cmd = new IndelibleCmd();
		cmd.setOptions(new String[]{"-source", source.toString(), "-destination", destination.toString()});
		cmd.checkOptions();
		BackupExecutionAction action = new BackupExecutionAction();
		action.setBackupSet((BackupSet)cmd.buildOperationSet(cmd.options));
		runPlan(action);

		for (String relativePath:new String[]{"a.txt", "sub"+File.separator+"b.txt"})
		{
			// A simple copy makes no folder of its own: the source's contents land at the destination's root
			File copy = destination.resolve(relativePath).toFile();
			assertTrue(relativePath+" was not backed up", copy.isFile());
			assertArrayEquals(Files.readAllBytes(source.resolve(relativePath)), Files.readAllBytes(copy.toPath()));
		}
	}
}
