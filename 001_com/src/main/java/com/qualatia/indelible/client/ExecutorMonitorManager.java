/*
 * Polls a remote executor's monitor on a daemon thread and passes each status, and each batch of
 * log messages, to the registered status monitors and log targets. The constructor gets the
 * monitor from the ExecutorControl, start() launches the loop, and stop() clears keepRunning and
 * releases the monitor so that a blocked poll wakes up. The synchronized add and remove methods
 * never change the listener arrays in place; they replace them with new arrays. Before delivering,
 * the loop copies the arrays under the same lock, so listeners can change while a round is in
 * progress.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.EngineStatus;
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

/**
 * Monitors an executor and passes its status and log messages on to registered listeners
 *
 */
public class ExecutorMonitorManager implements Runnable
{
	/**
	 * The poll argument used after the first round. It is also the pause, in milliseconds, that
	 * Thread.sleep takes after an unexpected error.
	 */
	public static final int kTimeToSleep = 500;
    private ExecutorMonitor executorMonitor;
    private Thread monitorThread;
    private ExecutorStatusMonitor [] statusMonitors;
    private LogMessageTarget [] logTargets;
    /**
     * Set only at construction and cleared by stop(). A thread started after stop() therefore
     * leaves the loop at its first check.
     */
    private boolean keepRunning = true;
    private ExecutorControl executorControl;
    public ExecutorMonitorManager(ExecutorControl executorControl)
    {
        this.executorControl = executorControl;
        
        // If fetching the monitor fails, executorMonitor stays null and the loop retries the setup
        // before its next poll.
        setupExecutorMonitor();

        logTargets = new LogMessageTarget[0];
        statusMonitors = new ExecutorStatusMonitor[0];
    }

    private void setupExecutorMonitor()
    {
        try
        {
            executorMonitor = executorControl.getExecutorMonitor();
        
            executorMonitor.setMessageSendThreshold(100);
        } catch (RemoteException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
    }
    
    public void start()
    {
        // A second start() while the thread is still alive does nothing, so two polling loops
        // never run at once.
        if (monitorThread != null && monitorThread.isAlive())
            return;
        monitorThread = new Thread(this, "Executor Monitor");
        // Daemon, so the polling thread does not keep the JVM alive on its own.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }
    public void run()
    {
        monitorExecutor();
    }
    
    public void stop()
    {
        // Cleared before release() so that the woken loop sees the flag and returns, instead of
        // reporting the resulting exception as a lost connection.
        keepRunning = false;
        try
        {
            if (executorMonitor != null)
                executorMonitor.release();  // This will cause a wakeup with an exception if the monitor is waiting
        } catch (RemoteException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
    }

    private void monitorExecutor()
    {
        
        EngineStatus status;
        LogMessage [] messages;
        // Zero for the first poll, then kTimeToSleep once a round has got past the exception
        // handling.
        int timeToSleep = 0;
        // Records whether the previous poll already failed with a closed monitor. The first
        // closure triggers one reopen and an immediate retry, and a second closure in a row is
        // reported to listeners as kNotRunning. Any successful poll resets the flag.
        boolean remoteClosed = false;
        while (keepRunning)
        {
        	try
        	{
	            try 
	            {
	                
	                // If setup fails again, the getStatus call below dereferences null, and the
	                // outer catch logs the exception and sleeps before the next try.
	                if (executorMonitor == null)
	                    setupExecutorMonitor();
	                ExecutorStatusInfo statusInfo = executorMonitor.getStatus(timeToSleep);
	               
	                if (!keepRunning)	// Check first after call completes to see if we were trying to quit
	                    return;
	                status = statusInfo.getStatus();
	                messages = statusInfo.getMessages();
	                remoteClosed = false;
	            } catch (ExecutorMonitorClosedException e)
	            {
	                if (!keepRunning)	// Check first after call completes to see if we were trying to quit
	                    return;
	                if (!remoteClosed)
	                {
	                    Logger.getLogger(getClass()).error(new ErrorLogMessage("ExecutorMonitor was closed by Executor - reopening"));
	                    setupExecutorMonitor();
	                    remoteClosed = true;
	                	// Skips delivery for this round, so listeners hear nothing until the
	                	// reopened monitor answers or fails again.
	                	continue;
	                }
	                else
	                {
		                status = EngineStatus.kNotRunning;
		                messages = new LogMessage[0];
	                    Logger.getLogger(getClass()).error(new ErrorLogMessage("Lost connection with Executor"), e);
	                }
	                
	            } catch (RemoteException e)
	            {
	                if (!keepRunning)	// Check first after call completes to see if we were trying to quit
	                    return;
	                // Fake it a little for sending to our clients
	                status = EngineStatus.kNotRunning;
	                messages = new LogMessage[0];
	                Logger.getLogger(getClass()).error(new ErrorLogMessage("Lost connection with Executor"), e);
	            }
	            // Set even when the poll failed, so every poll after the first passes
	            // kTimeToSleep.
	            timeToSleep = kTimeToSleep;
	            if (statusMonitors.length > 0)
	            {
	            	ExecutorStatusMonitor [] deliverStatusMonitors;
	            	synchronized(this)	// Make sure we don't modify the arrays while we are walking through them
	            	{
	            		// The add and remove methods lock on this too, so the copy is always a
	            		// complete array. The callbacks below then run without holding the lock.
	            		deliverStatusMonitors = new ExecutorStatusMonitor[statusMonitors.length];
	            		System.arraycopy(statusMonitors, 0, deliverStatusMonitors, 0, statusMonitors.length);
	            	}
		            for (int curStatusMonitorNum = 0; curStatusMonitorNum < deliverStatusMonitors.length; curStatusMonitorNum++)
		            {
		                // Each monitor is called inside its own try, so one monitor that throws
		                // does not stop the others from getting the status.
		                try
		                {
		                	deliverStatusMonitors[curStatusMonitorNum].setExecutorStatus(status);
		                }
		                catch (Throwable e)
		                {
		                	Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		                	// EAT THIS!
		                }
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
	            	
		            // Delivery goes message by message. With messages m1 and m2 and targets t1 and
		            // t2, the order is t1(m1), t2(m1), t1(m2), t2(m2). After a failed poll,
		            // messages is empty and nothing is sent.
		            for (int curMessageNum = 0; curMessageNum < messages.length; curMessageNum++)
		            {
		                for (int curTargetNum = 0; curTargetNum < deliverTargets.length; curTargetNum++)
		                {
		                    deliverTargets[curTargetNum].updateFromMessage(messages[curMessageNum]);
		                }
		            }
		        }
	        } catch (Throwable e)
	        {
	        	Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
	        	// EAT THIS!
	        	try
	        	{
	        		// Pausing for kTimeToSleep after an unexpected error keeps a failure that
	        		// repeats every round from spinning the loop.
	        		Thread.sleep(kTimeToSleep);
	        	} catch (InterruptedException e1)
	        	{
	        		Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
	        	}
	        }
        }
    }

    /**
     * Targets are compared by identity, so adding the same object twice is ignored. A new array is
     * built each time, so a copy the loop is walking never changes under it.
     */
    public synchronized void addLogMessageTarget(LogMessageTarget newTarget)
    {
        if (newTarget == null)
            throw new IllegalArgumentException("Trying to add null target");
        for (int curTargetNum = 0; curTargetNum < logTargets.length; curTargetNum++)
        {
            if (logTargets[curTargetNum] == newTarget) // Hey - it's already there!
                return;
        }
        LogMessageTarget [] newTargets = new LogMessageTarget[logTargets.length + 1];
        System.arraycopy(logTargets, 0, newTargets, 0, logTargets.length);
        newTargets[logTargets.length] = newTarget;
        logTargets = newTargets;        
    }
    
    public synchronized void removeLogMessageTarget(LogMessageTarget removeTarget)
    {
        ArrayList<LogMessageTarget> newTargets = new ArrayList<LogMessageTarget>();
        for (int curTargetNum = 0; curTargetNum < logTargets.length; curTargetNum++)
        {
            if (logTargets[curTargetNum] != removeTarget)
                newTargets.add(logTargets[curTargetNum]);
        }
        // The check compares the rebuilt list with the old array. Removing an absent target leaves
        // the array untouched. With 3 targets, removing one present once leaves 2, which equals 3
        // - 1, so the array is replaced. Finding it twice leaves fewer than length - 1 and throws
        // InternalError.
        if (newTargets.size() < logTargets.length - 1)
            throw new InternalError("Removed target more than once");
        if (newTargets.size() == logTargets.length - 1)
        {
            logTargets = new LogMessageTarget[newTargets.size()];
            logTargets = newTargets.toArray(logTargets);
        }
    }

    /**
     * Adds a status monitor to be given updates from the executor
     * @param newMonitor
     */
	public synchronized void addExecutorStatusMonitor(ExecutorStatusMonitor newMonitor)
    {
        // Duplicates are found by identity and ignored, and the array is replaced rather than
        // grown in place, as for log targets.
        if (newMonitor == null)
            throw new IllegalArgumentException("Trying to add null target");
        for (int curMonitorNum = 0; curMonitorNum < statusMonitors.length; curMonitorNum++)
        {
            if (statusMonitors[curMonitorNum] == newMonitor) // Hey - it's already there!
                return;
        }
        ExecutorStatusMonitor [] newMonitors = new ExecutorStatusMonitor[statusMonitors.length + 1];
        System.arraycopy(statusMonitors, 0, newMonitors, 0, statusMonitors.length);
        newMonitors[statusMonitors.length] = newMonitor;
        statusMonitors = newMonitors;        
    }
    
    /**
     * Removes a status monitor from the list of classes that are given status updates
     * @param removeMonitor
     */
	public synchronized void removeExecutorStatusMonitor(ExecutorStatusMonitor removeMonitor)
    {
        ArrayList<ExecutorStatusMonitor> newMonitors = new ArrayList<ExecutorStatusMonitor>();
        for (int curTargetNum = 0; curTargetNum < statusMonitors.length; curTargetNum++)
        {
            if (statusMonitors[curTargetNum] != removeMonitor)
                newMonitors.add(statusMonitors[curTargetNum]);
        }
        // Same removal rule as for log targets: an absent monitor changes nothing, one match
        // replaces the array, and more than one match throws InternalError.
        if (newMonitors.size() < statusMonitors.length - 1)
            throw new InternalError("Removed target more than once");
        if (newMonitors.size() == statusMonitors.length - 1)
        {
            statusMonitors = new ExecutorStatusMonitor[newMonitors.size()];
            statusMonitors = newMonitors.toArray(statusMonitors);
        }
    }

}
