/*
 * Writes an executable shell script to a temporary directory, runs it through ScriptExecutor with
 * one argument and two environment variables, and reads back the line it wrote.
 */
package com.qualatia.util.scripting;

import static org.junit.Assert.assertEquals;

import com.qualatia.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Runs a before-script the way ExecutionAction.executeScripts does: the environment it is given
 * reaches the script, and its failing exit status comes back so the action can stop.
 */
public class ScriptExecutorTest
{
	@Test
	public void runsScriptWithEnvironment() throws Exception
	{
		File scriptDir = Files.createTempDirectory("script").toFile();
		File output = new File(scriptDir, "output.txt");
		File scriptFile = new File(scriptDir, "before.sh");
		Files.write(scriptFile.toPath(), ("#!/bin/sh\necho \"$OPERATION_SET_NAME $SOURCE_1 $1\" > '" + output + "'\nexit 3\n").getBytes());
		scriptFile.setExecutable(true);

		Script script = new Script("before", SystemInfo.getSystemInfo().getClientFileForFile(scriptFile));
		// Stored as the "arguments" property and read back with getArguments for the call below.
		script.setProperty("arguments", new String[] {"first"});
		script.setAbortOnError(true);
		Properties environment = new Properties();
		environment.setProperty("OPERATION_SET_NAME", "Documents");
		environment.setProperty("SOURCE_1", "/home/user");

		int exitStatus = new ScriptExecutor().executeScript(script, script.getArguments(), environment, null,
				Logger.getLogger(getClass()), null);
		// The script ends with exit 3, which the executor returns unchanged.
		assertEquals(3, exitStatus);
		// trim drops the newline that echo adds at the end.
		assertEquals("Documents /home/user first", new String(Files.readAllBytes(output.toPath())).trim());
	}
}
