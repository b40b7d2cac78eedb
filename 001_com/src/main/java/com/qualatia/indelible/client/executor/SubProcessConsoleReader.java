/*
 * Relays a child process's console output from a thread that the constructor starts. stderr and
 * stdout are polled every 100 ms and split into lines, and each line is logged as a
 * SubprocessStartProcess status while the engine at engineNum is still starting its operation.
 * Once the process exits, the remaining bytes are drained and logged, and both streams are closed.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.logging.SubprocessStartProcess;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.iGeekLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SubProcessConsoleReader implements Runnable
{
	Thread runThread;
	Process subProcess;
	InputStream outputStream;
	InputStream errorStream;
	iGeekLogger logger;
	EngineStatusMonitor engineStatusMonitor;
	int engineNum;
	public SubProcessConsoleReader(Process inSubProcess, EngineStatusMonitor inEngineStatusMonitor, int inEngineNum)
	{
		logger = (iGeekLogger) Logger.getLogger("executionEngine.ExecutionPlan");
		subProcess = inSubProcess;
		engineStatusMonitor = inEngineStatusMonitor;
		engineNum = inEngineNum;
		errorStream = new BufferedInputStream(subProcess.getErrorStream());
		outputStream = new BufferedInputStream(subProcess.getInputStream());
		// The thread starts inside the constructor, so reading begins as soon as the object is
		// built.
		runThread = new Thread(this, "SubProcessConsoleReader");
		runThread.start();
	}
	
	public void run()
	{
		StringBuffer outBuffer = new StringBuffer(1024);
		StringBuffer errBuffer = new StringBuffer(1024);
		try
		{
			boolean running = true;
			boolean sendStartMessages = true;
			while (running)
			{
				// available() is checked before each read so neither stream blocks the other or
				// the exit check.
				while (errorStream.available() > 0)
				{
					int curChar = errorStream.read();
					// Each byte becomes one char, so multi-byte characters are not decoded.
					errBuffer.append((char) curChar);

					// A line ends at CR, at LF, or once the buffer passes 1022 chars; CR LF
					// therefore yields one message ending in CR and a second holding just LF.
					if (curChar == '\r' 
						|| curChar == '\n'
						|| errBuffer.length() > 1022 )
					{
						// After startup the buffer is still cleared, but its text is dropped.
						if (sendStartMessages)
							logger.status(new SubprocessStartProcess(errBuffer.toString()));
						errBuffer = new StringBuffer(1024);
					}
				}
				while (outputStream.available() > 0)
				{
					int curChar = outputStream.read();
					outBuffer.append((char) curChar);

					if (curChar == '\r' 
						|| curChar == '\n'
							|| outBuffer.length() > 1022 )
					{
						if (sendStartMessages)
						{
							logger.status(new SubprocessStartProcess(outBuffer.toString()));
							// Also echoed to this process's standard output.
							System.out.println(outBuffer.toString());
						}
						outBuffer = new StringBuffer(1024);
					}
				}
				try
				{
					// exitValue throws IllegalThreadStateException while the child runs, so
					// reaching the next line means it has exited.
					subProcess.exitValue();
					running = false;
				}
				catch (IllegalThreadStateException e)
				{
					// Do nothing
				}
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{

				}
				// send a heartbeat
				EngineStatus status[] = engineStatusMonitor.getEngineStatus(0);
				// Once the engine's status leaves kStartingOperation the flag is cleared for good,
				// which stops line messages and heartbeats.
				if (status[engineNum] != EngineStatus.kStartingOperation)
					sendStartMessages = false;
				if (sendStartMessages)
					logger.status(new SubprocessStartProcess("Heartbeat"));
			}
			// The final drain after exit logs every complete line whatever the flag says; bytes
			// after the last line end are not logged.
			while (errorStream.available() > 0)
			{
				int curChar = errorStream.read();
				errBuffer.append((char) curChar);

				if (curChar == '\r' 
					|| curChar == '\n'
					|| errBuffer.length() > 1022 )
				{
					logger.status(new SubprocessStartProcess(errBuffer.toString()));
					errBuffer = new StringBuffer(1024);
				}
			}
			while (outputStream.available() > 0)
			{
				int curChar = outputStream.read();
				outBuffer.append((char) curChar);

				if (curChar == '\r' 
					|| curChar == '\n'
						|| outBuffer.length() > 1022 )
				{
					logger.status(new SubprocessStartProcess(outBuffer.toString()));
					outBuffer = new StringBuffer(1024);
				}
			}
			errorStream.close();
			outputStream.close();
		} catch (IOException e)
		{
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
		}
	}
}
