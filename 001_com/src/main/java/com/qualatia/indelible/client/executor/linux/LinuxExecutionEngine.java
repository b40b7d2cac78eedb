package com.qualatia.indelible.client.executor.linux;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.ExecutorMonitor;
import com.qualatia.indelible.client.executor.SubProcessConsoleReader;
import com.qualatia.indelible.client.executor.SubprocessControlWrapper;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerManager;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.linux.LinuxUser;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Execution engine of the Linux executor. A plan runs in the executor's own process when it is to
 * be executed as the executor's user; a plan of another user runs in a subprocess
 * ("Executor subProcessEngine ...") that takes on that user.
 */
public class LinuxExecutionEngine extends ExecutionEngine
{
	public static final long kBackupServerManagerStartTimeout = TimeUnit.SECONDS.toMillis(60);

	public LinuxExecutionEngine(ExecutionPlanStorageIF eps, ExecutorControl executorControl)
	{
		super(eps, executorControl);
	}

	@Override
	protected boolean shouldExecuteInOtherProcess(ExecutionPlan executionPlan)
	{
		User executeAsUser = executionPlan.getExecuteAsUser();
		if (executeAsUser == null)
			return false;
		try
		{
			return !executeAsUser.equals(SystemInfo.getSystemInfo().getExecutingUser());
		}
		catch (UserNotFoundException e)
		{
			logger.error(new ErrorLogMessage("Could not find the executor's user"), e);
			return false;
		}
	}

	/**
	 * The command line of a helper process: this JVM's java, class path and options, the
	 * executor's main class and the arguments its main method parses (args 1 to 7).
	 */
	static List<String> buildHelperCommand(String mode, String planID, int engineNum, int logPort, int executorLogPort, User runAsUser, SocketAddress securityServer) throws IOException
	{
		ArrayList<String> command = new ArrayList<String>();
		command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
		for (String curArg:ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (!curArg.startsWith("-agentlib:jdwp"))
				command.add(curArg);
		}
		if (IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kRunSubprocessesInDebugModePropertyName, "N").equals("Y"))
			command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0");
		command.add("-cp");
		// The helper starts in the preferences directory, so a class path given relative to where the daemon started is made absolute.
		ArrayList<String> classPath = new ArrayList<String>();
		for (String curEntry:System.getProperty("java.class.path").split(File.pathSeparator))
			classPath.add(new File(curEntry).getAbsolutePath());
		command.add(String.join(File.pathSeparator, classPath));
		command.add(Executor.class.getName());
		command.add(mode);
		command.add(planID);
		command.add(Integer.toString(engineNum));
		command.add(Integer.toString(logPort));
		command.add(Integer.toString(executorLogPort));
		command.add(Integer.toString(((LinuxUser)runAsUser).getUID()));
		if (securityServer instanceof AFUNIXSocketAddress)
		{
			command.add(((AFUNIXSocketAddress)securityServer).getFile().getAbsolutePath());
			command.add(Integer.toString(((AFUNIXSocketAddress)securityServer).getPort()));
		}
		else
		{
			InetSocketAddress inetAddress = (InetSocketAddress)securityServer;
			command.add(inetAddress.getAddress() != null ? inetAddress.getAddress().getHostAddress() : inetAddress.getHostString());
			command.add(Integer.toString(inetAddress.getPort()));
		}
		return command;
	}

	private Process startHelper(List<String> command) throws IOException
	{
		logger.info(new InfoLogMessage("Starting {0}", command.toString()));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(new File(IndelibleClientPreferences.getPreferencesDir()));
		Process helper = builder.start();
		helper.getOutputStream().close();
		new SubProcessConsoleReader(helper, engineStatusMonitor, engineNum);
		return helper;
	}

	private SocketAddress getSecurityServer() throws IOException
	{
		SocketAddress securityServer = Executor.runningExecutor.getSecurityServer();
		if (securityServer == null)
			throw new IOException("The executor's security server is not listening");
		return securityServer;
	}

	/**
	 * Runs the current plan in "Executor subProcessEngine". The subprocess fetches the plan from
	 * the executor's storage, runs it as the plan's user and hands its controller to the executor
	 * (setSubprocessControl), which then pauses and aborts it through this engine's pauser.
	 */
	@Override
	protected void executeInOtherProcess()
	{
		Process subProcess = null;
		try
		{
			synchronized(this)
			{
				// A plan run in this process before leaves its pauser behind
				pauser = null;
				subControl = null;
			}
			List<String> command = buildHelperCommand("subProcessEngine", currentPlan.getOID().toString(), engineNum, 0, loggingPort,
					currentPlan.getExecuteAsUser(), getSecurityServer());
			subProcess = startHelper(command);
			// The subprocess reports idle when its plan has ended; it may stay on to serve a compare's results
			while (subProcess.isAlive() && engineStatusMonitor.getEngineStatus(0)[engineNum] != EngineStatus.kIdle)
			{
				synchronized(this)
				{
					if (subControl != null && pauser == null)
					{
						// The subprocess starts paused and runs once its controller is handed over; its messages go to this executor's monitors
						forwardMessages(subControl.getExecutorMonitor(), subProcess);
						pauser = new SubprocessControlWrapper(subControl, logger);
						pauser.resume();
					}
					if (shuttingDown && pauser == null)
						subProcess.destroy();
					wait(1000);
				}
			}
			int exitStatus = subProcess.isAlive() ? 0 : subProcess.exitValue();
			if (exitStatus != 0)
				logger.error(new ErrorLogMessage("Subprocess engine for {0} exited with status {1}", currentPlan.getName(), Integer.valueOf(exitStatus)));
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not run {0} in a subprocess", currentPlan.getName()), e);
		}
		catch (InterruptedException e)
		{
			if (subProcess != null)
				subProcess.destroy();
		}
		finally
		{
			synchronized(this)
			{
				pauser = null;
				subControl = null;
			}
		}
	}

	/**
	 * Hands the messages of the subprocess's plan (progress, completion) on to the front ends'
	 * monitors, until the subprocess ends.
	 */
	private void forwardMessages(final ExecutorMonitor subMonitor, final Process subProcess)
	{
		Thread forwardThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (subProcess.isAlive())
					{
						for (LogMessage curMessage:subMonitor.getStatus(1000).getMessages())
							ControlImplBase.controlImpl.logMessage(curMessage);
					}
				}
				catch (IOException e)
				{
					// The subprocess has ended
				}
			}
		}, "Subprocess engine "+engineNum+" messages");
		forwardThread.setDaemon(true);
		forwardThread.start();
	}

	/**
	 * Starts "Executor backupServerManager" for the current plan as serverUser and waits until the
	 * manager has registered with the executor.
	 */
	@Override
	public BackupServer launchBackupServer(BackupDest backupDest, Date quiescePoint, int quiescePointID, User quiesceUser, User serverUser,
			LocalLoggerGroup<BackupLoggerPhases> loggers, BackupServerProgressIndicatorIF progressIndicator, boolean resumeFromExisting)
			throws IOException, KeysDontMatchException
	{
		String serverPlanID = currentPlan.getOID().toString();
		Process managerProcess = startHelper(buildHelperCommand("backupServerManager", serverPlanID, engineNum, 0, loggingPort, serverUser, getSecurityServer()));
		BackupServerManager manager = null;
		long giveUpTime = System.currentTimeMillis() + kBackupServerManagerStartTimeout;
		while (manager == null && managerProcess.isAlive() && System.currentTimeMillis() < giveUpTime)
		{
			manager = executorControl.getBackupServerManager(serverPlanID);
			if (manager == null)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		if (manager == null)
		{
			managerProcess.destroy();
			throw new IOException("Backup server manager for "+backupDest.getName()+" did not start");
		}
		// The manager hands out remote backup servers; the sessions they open have no local
		// BackupSession form here, so the manager is stopped again.
		managerProcess.destroy();
		throw new IOException("Backups to "+backupDest.getName()+" through a backup server process are not supported on Linux");
	}
}
