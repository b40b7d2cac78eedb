/*
 * Runs a script file as a child process and waits for it to finish. executeScript first asks
 * buildCommand for the argument list, then copies the environment properties over this process's
 * environment and starts the process. A daemon thread logs the merged stdout and stderr line by
 * line. Meanwhile the calling thread polls for exit every 250 ms and checks the pauser between
 * polls; on abort or interrupt it kills the process tree and rethrows.
 */
package com.qualatia.util.scripting;

import com.qualatia.util.User;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs scripts as separate processes. The environment properties are added to this process's
 * environment, and the script's output is logged line by line. When this process runs as root
 * and another user is named, the script runs as that user through runuser (or su).
 */
public class ScriptExecutor
{
	/**
	 * Tried in this order and the first executable one wins; when none is executable, buildCommand
	 * falls back to su.
	 */
	static final String [] kRunUserPaths = {"/sbin/runuser", "/usr/sbin/runuser", "/usr/bin/runuser"};

	/**
	 * Runs the script and returns its exit status. An abort (or interrupt) kills the script and
	 * throws AbortedException (or InterruptedException).
	 */
	public int executeScript(Script script, String [] arguments, Properties environment, User executeAsUser, Logger logger,
			PauseAbort pauser) throws IOException, AbortedException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(buildCommand(script, arguments, executeAsUser, logger));
		// builder.environment() starts as a copy of this process's environment, so these entries
		// add to it or replace same-named variables.
		if (environment != null)
		{
			for (String curName:environment.stringPropertyNames())
				builder.environment().put(curName, environment.getProperty(curName));
		}
		// The script runs in its own directory when that directory exists; otherwise it inherits
		// this process's working directory.
		File scriptDir = new File(script.getScriptFile().getAbsolutePath()).getParentFile();
		if (scriptDir != null && scriptDir.isDirectory())
			builder.directory(scriptDir);
		// With stderr merged into stdout, one reader thread drains all output. Stdin reads from
		// /dev/null, so a script that reads input gets end-of-file instead of blocking.
		builder.redirectErrorStream(true);
		builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		final Process process = builder.start();
		final Logger outputLogger = logger != null ? logger : Logger.getLogger(getClass());
		final String scriptName = script.getName();
		Thread outputReader = new Thread("Script output "+scriptName)
		{
			public void run()
			{
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String curLine;
					while ((curLine = reader.readLine()) != null)
						outputLogger.info(new InfoLogMessage("Script {0}: {1}", scriptName, curLine));
				} catch (IOException e)
				{
					// Stream closed when the process was killed
				}
			}
		};
		// Daemon, so a reader still blocked on the stream cannot keep the JVM running.
		outputReader.setDaemon(true);
		outputReader.start();
		try
		{
			// The 250 ms timeout bounds how long an abort waits before the script is killed.
			while (!process.waitFor(250, TimeUnit.MILLISECONDS))
			{
				if (pauser != null)
					pauser.checkAbort();
			}
		} catch (AbortedException | InterruptedException e)
		{
			// Descendants are killed before the script itself, so children it started are found
			// and killed while still in its tree.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			throw e;
		}
		// Waits up to a second so the last output lines are logged. The exit value is ready
		// because waitFor returned true.
		outputReader.join(1000);
		return process.exitValue();
	}

	protected String [] buildCommand(Script script, String [] arguments, User executeAsUser, Logger logger)
	{
		ArrayList<String> command = new ArrayList<String>();
		File scriptFile = new File(script.getScriptFile().getAbsolutePath());
		// A file without execute permission is run by /bin/sh.
		if (!scriptFile.canExecute())
			command.add("/bin/sh");
		command.add(scriptFile.getAbsolutePath());
		if (arguments != null)
			command.addAll(Arrays.asList(arguments));
		String userName = executeAsUser != null ? executeAsUser.getUserName() : null;
		String processUser = System.getProperty("user.name");
		// With no user named, or the named user already running this process, the plain command is
		// used.
		if (userName == null || userName.equals(processUser))
			return command.toArray(new String[command.size()]);
		// Only root can switch users; anyone else gets a warning and runs the script as
		// themselves.
		if (!processUser.equals("root"))
		{
			if (logger != null)
				logger.warn(new WarnLogMessage("Cannot switch to user {0}, running script {1} as {2}", userName, script.getName(), processUser));
			return command.toArray(new String[command.size()]);
		}
		ArrayList<String> asUserCommand = new ArrayList<String>();
		for (String runUserPath:kRunUserPaths)
		{
			if (new File(runUserPath).canExecute())
			{
				// The "--" ends runuser's options, so script arguments that start with "-" reach
				// the script.
				asUserCommand.addAll(Arrays.asList(runUserPath, "-u", userName, "--"));
				asUserCommand.addAll(command);
				return asUserCommand.toArray(new String[asUserCommand.size()]);
			}
		}
		// su -c takes a single shell string, so each word is single-quoted with any inner quote
		// written as '\''; for example, it's becomes 'it'\''s'.
		StringBuffer shellCommand = new StringBuffer();
		for (String curWord:command)
			shellCommand.append(shellCommand.length() > 0 ? " '" : "'").append(curWord.replace("'", "'\\''")).append("'");
		asUserCommand.addAll(Arrays.asList("su", "-s", "/bin/sh", userName, "-c", shellCommand.toString()));
		return asUserCommand.toArray(new String[asUserCommand.size()]);
	}
}
