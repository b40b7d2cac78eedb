/*
 * Polls a remote executor monitor from a background daemon thread and fans each result out to
 * registered status monitors and log message targets. The constructor obtains the monitor through
 * ExecutorControl, start launches the polling thread, and stop clears the run flag and releases
 * the remote monitor. Each poll delivers one integer status to every status monitor and every
 * returned log message to every target; connection failures are delivered as status 99 with no
 * messages. Listener arrays are replaced rather than edited in place, and the polling thread
 * copies them under the object's lock before delivering, so registration can happen from any
 * thread during a pass.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.ExecutorMonitor;
import com.qualatia.indelible.client.executor.ExecutorMonitorClosedException;
import com.qualatia.indelible.client.executor.ExecutorStatusInfo;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ExecutorMonitorManager implements Runnable
{
	/**
	 * Milliseconds slept after an unexpected throwable, and the value passed to getStatus on polls
	 * after the first completed pass.
	 */
	public static final int kTimeToSleep = 500;
	
	private ExecutorMonitor executorMonitor;
	private Thread monitorThread;
	private ExecutorStatusMonitor [] statusMonitors;
	private LogMessageTarget [] logTargets;
	/**
	 * Checked before each poll and again right after getStatus returns, so a stop during that call
	 * makes the thread exit without delivering results.
	 */
	private boolean keepRunning = true;
	private ExecutorControl executorControl;
	
	public ExecutorMonitorManager(ExecutorControl executorControl)
	{
		this.executorControl = executorControl;
		setupExecutorMonitor();
		
		logTargets = new LogMessageTarget[0];
		statusMonitors = new ExecutorStatusMonitor[0];

	}
	
	private void setupExecutorMonitor()
	{
		try
		{
			executorMonitor = executorControl.getExecutorMonitor();
			// If getExecutorMonitor throws RemoteException, executorMonitor keeps its previous
			// value and the error is only logged; the polling loop calls this again while the
			// field is null.
			executorMonitor.setMessageSendThreshold(100);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		
	}
	public void start()
	{
		// Starts a new thread only when none exists or the previous one has ended, so repeated
		// calls while it is running do nothing.
		if (monitorThread == null || !monitorThread.isAlive())
		{
			monitorThread = new Thread(this, "Executor Monitor");
			monitorThread.setDaemon(true);	// This thread should not prevent the VM from terminating
			monitorThread.start();
		}
	}

	public void run()
	{
		monitorExecutor();
	}
	
	public void stop()
	{
		// stop does not wait for the thread; the loop sees keepRunning on its next check, which
		// may come only after a pending getStatus call returns or fails.
		keepRunning = false;
		try
		{
			if (executorMonitor != null)
				executorMonitor.release();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	private void monitorExecutor()
	{
		// The first getStatus call passes 0; once a pass reaches the delivery stage this becomes
		// kTimeToSleep.
		int timeToSleep = 0;
		// Records that the last poll ended in a closed-monitor exception; a successful poll clears
		// it.
		boolean remoteClosed = false;
		
		while (keepRunning)
		{
			try
			{
				ExecutorStatusInfo statusInfo;
				int executorStatus;
				LogMessage [] messages;
				try
				{
					if (executorMonitor == null)
						setupExecutorMonitor();
					statusInfo = executorMonitor.getStatus(timeToSleep);
					if (keepRunning == false)
						return;
					executorStatus = statusInfo.getStatus();
					messages = statusInfo.getMessages();
					remoteClosed = false;
				}
				catch (ExecutorMonitorClosedException e)
				{
					if (keepRunning == false)
						return;	// We're shutting down
					// Example: on a first closed exception the monitor is reopened and the poll is
					// retried at once without delivering anything; if the next poll is closed
					// again, no further reopen is tried and status 99 is delivered on each closed
					// poll until one succeeds.
					if (!remoteClosed)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("ExecutorMonitor was closed by Executor - reopening"));
						setupExecutorMonitor();
						remoteClosed = true;
						continue;
					}
					executorStatus = 99;
					messages = new LogMessage[0];
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Lost connection with Executor"), e);
				} catch (RemoteException e)
				{
					if (keepRunning == false)
						return;	// We're shutting down
					executorStatus = 99;
					messages = new LogMessage[0];
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Lost connection with Executor"), e);
				}
				timeToSleep = kTimeToSleep;
				
				if (statusMonitors.length > 0)
				{
					ExecutorStatusMonitor [] deliverMonitors;
					// Copying under the lock means add and remove calls made during delivery only
					// affect the next pass.
					synchronized(this)
					{
						deliverMonitors = new ExecutorStatusMonitor[statusMonitors.length];
						System.arraycopy(statusMonitors, 0, deliverMonitors, 0, statusMonitors.length);
					}
					for (int curTargetNum = 0; curTargetNum < deliverMonitors.length; curTargetNum++)
					{
						deliverMonitors[curTargetNum].setExecutorStatus(executorStatus);
					}
				}

				if (logTargets.length > 0)
				{
					LogMessageTarget [] deliverTargets;
					synchronized(this)
					{
						deliverTargets = new LogMessageTarget[logTargets.length];
						System.arraycopy(logTargets, 0, deliverTargets, 0, logTargets.length);
					}
					// Delivery is message-major: each message reaches all targets before the next
					// one is sent, so every target sees the messages in the same order.
					for (int curMessageNum = 0; curMessageNum < messages.length; curMessageNum++)
					{
						for (int curTargetNum = 0; curTargetNum < deliverTargets.length; curTargetNum++)
						{
							deliverTargets[curTargetNum].updateFromMessage(messages[curMessageNum]);
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Any failure in polling or delivery is logged and followed by a kTimeToSleep
				// pause, so a persistent failure does not spin the loop.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				try
				{
					Thread.sleep(kTimeToSleep);
				} catch (InterruptedException e1)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
	}

	public synchronized void addLogMessageTarget(LogMessageTarget newTarget)
	{
		// Rejects null and ignores a target already registered by identity, then builds an array
		// one element longer, leaving the polling thread's current copy untouched.
		if (newTarget == null)
			throw new IllegalArgumentException("Trying to add null target");
		for (int curTargetNum = 0; curTargetNum < logTargets.length; curTargetNum++)
		{
			if (logTargets[curTargetNum] == newTarget)
				return;
		}
		LogMessageTarget [] newTargets = new LogMessageTarget[logTargets.length + 1];
		System.arraycopy(logTargets, 0, newTargets, 0, logTargets.length);
		newTargets[logTargets.length] = newTarget;
		logTargets = newTargets;
	}
	
	public synchronized void removeLogMessageTarget(LogMessageTarget removeTarget)
	{
		ArrayList newTargets = new ArrayList();
		for (int curTargetNum = 0; curTargetNum < logTargets.length; curTargetNum++)
		{
			if (logTargets[curTargetNum] != removeTarget)
			{
				newTargets.add(logTargets[curTargetNum]);
			}
		}
		// Matching is by identity. Example: with three targets, removing one registered target
		// leaves two and replaces the array; removing an unregistered one leaves three, so the
		// method returns with nothing changed.
		if (newTargets.size() < logTargets.length - 1)
			throw new InternalError("Removed target more than once");
		if (newTargets.size() != logTargets.length - 1)
			return;
		logTargets = new LogMessageTarget[newTargets.size()];
		logTargets = (LogMessageTarget[])newTargets.toArray(logTargets);
	}

	/**
	 * Same rules as addLogMessageTarget, applied to status monitors.
	 */
	public synchronized void addExecutorStatusMonitor(ExecutorStatusMonitor newMonitor)
	{
		if (newMonitor == null)
			throw new IllegalArgumentException("Trying to add null target");
		for (int curMonitorNum = 0; curMonitorNum < statusMonitors.length; curMonitorNum++)
		{
			if (statusMonitors[curMonitorNum] == newMonitor)
				return;
		}
		ExecutorStatusMonitor [] newMonitors = new ExecutorStatusMonitor[statusMonitors.length + 1];
		System.arraycopy(statusMonitors, 0, newMonitors, 0, statusMonitors.length);
		newMonitors[statusMonitors.length] = newMonitor;
		statusMonitors = newMonitors;
	}
	
	/**
	 * Same identity matching as removeLogMessageTarget, with no change when the monitor is not
	 * registered.
	 */
	public synchronized void removeExecutorStatusMonitor(ExecutorStatusMonitor removeMonitor)
	{
		ArrayList newMonitors = new ArrayList();
		for (int curTargetNum = 0; curTargetNum < statusMonitors.length; curTargetNum++)
		{
			if (statusMonitors[curTargetNum] != removeMonitor)
			{
				newMonitors.add(statusMonitors[curTargetNum]);
			}
		}
		if (newMonitors.size() < statusMonitors.length - 1)
			throw new InternalError("Removed target more than once");
		if (newMonitors.size() != statusMonitors.length - 1)
			return;
		statusMonitors = new ExecutorStatusMonitor[newMonitors.size()];
		statusMonitors = (ExecutorStatusMonitor[])newMonitors.toArray(statusMonitors);
	}
	
}
