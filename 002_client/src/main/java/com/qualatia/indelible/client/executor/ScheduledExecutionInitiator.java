/*
 * Runs scheduled execution plans at their due times and keeps the platform power-manager wakeup in
 * step with the schedule. Plans are held as object handles in a TreeMap keyed by run time and
 * ordered by DateComparator; queuePlan inserts, removeExecutionPlan deletes, and both notify the
 * run loop, which is the consumer. The loop, under this object's lock, waits while the queue is
 * empty, takes the first entry once it is due and an engine exists, and passes it to
 * selectEngineAndExecute; otherwise it sets or cancels a wakeup and sleeps at most a minute. A
 * power-on event also wakes the loop so it rechecks times.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.logging.exceptionmsgs.AbortedLogMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorage;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.util.DateComparator;
import com.qualatia.util.PowerManager;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.powermanagement.PowerManagementEvent;
import com.qualatia.util.powermanagement.PowerManagementListener;
import com.qualatia.util.powermanagement.SystemHasPoweredOn;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ScheduledExecutionInitiator extends Initiator implements PowerManagementListener
{
    /**
     * Maps each run time to one plan handle; keys must be unique, so queuePlan shifts a clashing
     * time forward, and firstKey is taken as the next run.
     */
    TreeMap executionQueue = new TreeMap(new DateComparator());
    ExecutionPlanStorage eps;
    /**
     * Stays null when the platform lacks power management, so each use below is null-checked.
     */
    PowerManager  powerManager;

    public ScheduledExecutionInitiator(ExecutionPlanStorage inEPS)
    {
        super(Logger.getLogger(ScheduledExecutionInitiator.class));
        eps = inEPS;
        
        try
		{
			powerManager = SystemInfo.getSystemInfo().getPowerManager();
			// Clears any pending wakeup before registering for power events, so the schedule
			// starts with no wakeup set.
			powerManager.cancelWakeup();
			powerManager.addPowerManagementListener(this);
		} catch (FeatureNotSupportedException e)
		{
			// Logged only; the initiator still runs plans, just without system wakeups.
			logger.error(new ErrorLogMessage("PowerManagement not supported on this platform"));
		}
    }

    public synchronized void removeExecutionPlan(ExecutionPlan removePlan)
    {
        // A fresh handle is built for the lookup, so the match depends on IndelibleObjectHandle
        // equality between handles for the same plan.
        IndelibleObjectHandle removeHandle = new IndelibleObjectHandle(removePlan);
        if (executionQueue.containsValue(removeHandle))
        {
            removeFromQueue(removeHandle);
            logger.info(new InfoLogMessage("com.qualatia.indelible.client.executor.logMessages", "ScheduledExecutionInitiator.0", 
                    new Serializable[]{removePlan.getName()}));
            // Wakes the run loop so it re-evaluates the first key and the wakeup after the
            // removal.
            notifyAll();
        }
        else
        	logger.error(new ErrorLogMessage("com.qualatia.indelible.client.executor.logMessages", "ScheduledExecutionInitiator.1", 
                    new Serializable[]{removePlan.getName()}));
     }

    /**
     * Removes every entry whose value equals the handle through the values view's iterator, which
     * deletes the key as well; a plan stored under several times loses all of them.
     */
    void removeFromQueue(IndelibleObjectHandle removePlanHandle)
    {
        Collection <IndelibleObjectHandle> values = executionQueue.values();
        Iterator valuesIterator = (Iterator)values.iterator();
        while(valuesIterator.hasNext())
        {
            IndelibleObjectHandle curPlanHandle = (IndelibleObjectHandle)valuesIterator.next();
            if (curPlanHandle.equals(removePlanHandle))
                valuesIterator.remove();
        }
    }
    
    /**
     * True as soon as any queued plan wants a wakeup from sleep or power-off; plans that fail to
     * load are logged and count as not wanting one.
     */
    boolean hasExecutionPlansToPowerOnFor()
    {
    	Collection <IndelibleObjectHandle> values = executionQueue.values();
        Iterator valuesIterator = (Iterator)values.iterator();
        while(valuesIterator.hasNext())
        {
            IndelibleObjectHandle curPlanHandle = (IndelibleObjectHandle)valuesIterator.next();
            try
			{
				ScheduledExecutionPlan curPlan = (ScheduledExecutionPlan)curPlanHandle.getObject();
				if (curPlan.isWakeFromSleepOrPowerOff())
					return true;
			} catch (Exception e)
			{
				logger.error(new ErrorLogMessage("Caught exception retrieving plan"), e);
			}                        
        }
        return false;
    }
    
    /**
     * Returns the earliest queued time whose plan wants a wakeup, or null if none does. A plan
     * that can't be loaded is logged and skipped.
     */
    synchronized Date getNextWakeupTime() throws RemoteException, IOException
    {
    	Collection<Date> times = executionQueue.keySet();
    	Iterator<Date> timesIterator = times.iterator();
    	while (timesIterator.hasNext())
    	{
    		Date execTime = timesIterator.next();
    		IndelibleObjectHandle curPlanHandle = (IndelibleObjectHandle)executionQueue.get(execTime);
    		if (curPlanHandle != null)
    		{
    			try
    			{
    				ScheduledExecutionPlan curPlan = (ScheduledExecutionPlan)curPlanHandle.getObject();
    				if (curPlan.isWakeFromSleepOrPowerOff())
    				{
    					return execTime;
    				}
    			} catch (Exception e)
    			{
    				logger.error(new ErrorLogMessage("Caught exception retrieving plan"), e);
    			}
    		}
    	}
    	return null;
    }

    public void run()
    {
    	Date wakeupPlanTime = null;
        // Never returns: each pass finds one due plan and runs it, and any Throwable is logged so
        // the thread keeps going.
        for (;;)
        {
        	try
        	{
            
	            ScheduledExecutionPlan curExecPlan = null;
	            // The lock is held while choosing and while selectEngineAndExecute runs; wait
	            // releases it, letting queuePlan and removeExecutionPlan change the queue
	            // meanwhile.
	            synchronized(this)
	            {
	                while (curExecPlan == null)
	                {
	                    try
						{
							// An abort is only logged and does not end the loop.
							myPauser.checkPauseAndAbort();
						} catch (AbortedException e1)
						{
							logger.error(new AbortedLogMessage(), e1);
						}
	                    // With nothing queued there is nothing to wake for, so any wakeup is
	                    // cancelled and the thread waits untimed until queuePlan,
	                    // removeExecutionPlan or a power-on notifies it.
	                    if (executionQueue.size() == 0)
	                    {
	                    	try
							{
	                    		logger.debug(new DebugLogMessage("No jobs scheduled - cancelling any power manager wakeups"));
	                    		if (powerManager != null)
	                    			powerManager.cancelWakeup();
	                    		wakeupPlanTime = null;
								wait();
							} catch (InterruptedException e)
							{
							}
	                    	continue;
	                    }
	                    Date nextExec = (Date)executionQueue.firstKey();
	                    logger.debug(new DebugLogMessage("Next exec time is "+nextExec));
	                    // A due plan is taken only if some execution engine exists; otherwise it
	                    // stays queued and the waiting branch below retries after at most a
	                    // minute.
	                    if (nextExec.getTime() <= System.currentTimeMillis() && executionEngines.isEmpty() == false)
	                    {
	                        IndelibleObjectHandle curExecPlanHandle = (IndelibleObjectHandle) executionQueue.get(nextExec);
	                        curExecPlan = (ScheduledExecutionPlan)curExecPlanHandle.getObject();
	                        // The entry is gone once the plan is picked; nothing in this loop puts
	                        // the plan back for its next time.
	                        executionQueue.remove(nextExec);
	                        logger.debug(new StringBuffer().append("Time to run plan ").append(curExecPlan.getName()).append(" (").append(curExecPlan.getOID()).append(")").toString());
	                    }
	                    else
	                    {
		                    try
		                    {
		                    	// Zero or negative when the plan is already due but no engine
		                    	// exists; capped below.
		                    	long waitTime = nextExec.getTime() - System.currentTimeMillis();

		                    	// There isn't a backup that's ready to run but let's see if we should schedule a power manager wakeup
		                    	// If there is a backup that's ready to run but no engines ready, assume that we should keep the system up
		                    	// to perform the task

		                    	int wakeupType = getWakeupType();
		                    	// Levels 1 and 2 want wakeups; level 0 cancels a wakeup only if
		                    	// one was recorded by this loop.
		                    	if (wakeupType > 0)
		                    	{
		                    		// We're supposed to wake up the system for backups - let's figure out if there are times to do so
		                    		// Since nextExec is sorted, we just need to find first plan that has a wake up time
		                    		Date checkWakeupTime = getNextWakeupTime();
		                    		// A wakeup is programmed only when the earliest wakeup-wanting
		                    		// time differs from the one already set, so the power manager
		                    		// is not reprogrammed on every pass.
		                    		if (checkWakeupTime != null && (wakeupPlanTime == null || wakeupPlanTime.equals(checkWakeupTime) != true))
		                    		{
		                    			// Time to schedule a wake up 
		                    			wakeupPlanTime = checkWakeupTime;
		                    			// Retrieve the number of ms to wake before the backup needs to run
		                    			String secondsToWakeBeforeBackupStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.clients.secondsToWakeBeforeBackup");
		                    			long msToWakeBefore = 5 * 60 * 1000; // Default to 5 minutes
		                    			if (secondsToWakeBeforeBackupStr != null)
		                    			{
		                    				try
		                    				{
		                    					// The preference is in seconds; 120 gives 120000 ms,
		                    					// so a plan due at time T wakes the system at T
		                    					// minus 120000 ms, and a missing or non-integer
		                    					// value keeps 300000 ms.
		                    					msToWakeBefore = Integer.parseInt(secondsToWakeBeforeBackupStr) * 1000;
		                    				}
		                    				catch (NumberFormatException e)
		                    				{
		                    					logger.error(new ErrorLogMessage("SecondsToWakeBeforeBackup property is not an integer.  Currently = {0}", new Serializable[]{secondsToWakeBeforeBackupStr}));
		                    				}
		                    			}
		                    			Date scheduledWakeupTime = new Date(checkWakeupTime.getTime() - msToWakeBefore);
		                    			boolean wakeFromSleepOnly = true;
		                    			// Level 2 also allows waking from power-off; level 1 keeps
		                    			// wakeFromSleepOnly true.
		                    			if (wakeupType == 2)
		                    				wakeFromSleepOnly = false;

		                    			if (powerManager != null)
		                    				powerManager.wakeUpAt(scheduledWakeupTime, wakeFromSleepOnly);
		                    			logger.debug(new StringBuffer().append("Scheduled power manager to wake up at ").append(scheduledWakeupTime).append(" wakeFromSleepOnly = ").append(wakeFromSleepOnly).toString());
		                    		}
		                    		else if (checkWakeupTime == null || wakeupPlanTime != null && wakeupPlanTime.equals(checkWakeupTime) != true)
		                    		{
		                    			logger.debug("No plan scheduled that we should wake from sleep/power off for - cancelling power manager wakeup");
		                    			if (powerManager != null)
		                    				powerManager.cancelWakeup();
		                    			wakeupPlanTime = null;
		                    		}
		                    	}
		                    	else	// We shouldn't wake - cancel any scheduled wakeups
		                    	{
		                    		if (wakeupPlanTime != null)
		                    		{
		                    			if (powerManager != null)
		                    				powerManager.cancelWakeup();
		                    		}
		                    	}
		                    	// A past-due time with no engine also waits the full minute
		                    	// instead of spinning; 10 minutes ahead sleeps 60000 ms, 20
		                    	// seconds ahead sleeps 20000 ms.
		                    	if (waitTime > 60000 || waitTime <= 0)	// Only sleep a minute at a time to recheck for time updates, etc
		                    		waitTime = 60000;
		                    	logger.debug(new StringBuffer().append("Sleeping for ").append(waitTime).append(" ms").toString());
	                    		wait(waitTime);
		                    }
		                    catch (InterruptedException e)
		                    {
		                    	
		                    }
	                    }
	                }
					// We have a plan to execute, select the engine to run it on and execute
	                selectEngineAndExecute(curExecPlan);
	            }
        	}
        	catch (Throwable t)
        	{
        		logger.error("Caught throwable", t);
        	}
        }
    }
    
    int getWakeupType()
    {
    	// WakeFromPowerLevel 0 means no wakeups, 1 wake from sleep only, 2 from sleep or
    	// power-off; a missing value reaches parseInt as null and is reported as non-numeric.
    	String wakeupTypeStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.WakeFromPowerLevel");
    	int wakeupType = 0;
    	try
    	{
    		wakeupType = Integer.parseInt(wakeupTypeStr);
    		if (wakeupType < 0 || wakeupType > 2)
    		{
    			logger.error(new ErrorLogMessage("WakeFromPowerLevel is out of range (value = {0})", new Serializable[]{new Integer(wakeupType)}));
    			// Out-of-range and non-numeric values both end up as 0, so no wakeups are
    			// scheduled.
    			wakeupType = 0;	// Someone's just trying to be silly
    		}
    	}
    	catch (NumberFormatException e)
    	{
    		logger.error(new ErrorLogMessage("WakeFromPowerLevel is non-numeric ({0})", new Serializable[]{wakeupTypeStr}));
    	}
    	return wakeupType;
    }
    
    boolean queuePlan(ExecutionPlan execPlanToQueue)
    {
        // Requeues the plan under its next execution time after now, dropping any existing entry
        // first; returns false and leaves it unqueued when there is no future time.
        ScheduledExecutionPlan planToQueue = (ScheduledExecutionPlan)execPlanToQueue;
        logger.debug(new DebugLogMessage("com.qualatia.indelible.client.executor.logMessages", "ScheduledExecutionInitiator.3", 
                new Serializable[]{planToQueue.getName()}));
        
        IndelibleObjectHandle planToQueueHandle = new IndelibleObjectHandle(execPlanToQueue);
        
        if (executionQueue.containsValue(planToQueueHandle))
        {
            removeFromQueue(planToQueueHandle);
            logger.debug(new DebugLogMessage("com.qualatia.indelible.client.executor.logMessages", "ScheduledExecutionInitiator.4", 
                    new Serializable[]{planToQueue.getName()}));
        }
        
        Date now = new Date();
        Date nextExecTime = planToQueue.getNextExecutionTime(now);
        if (nextExecTime != null)
        {
            logger.info(new InfoLogMessage("com.qualatia.indelible.client.executor.logMessages", "ScheduledExecutionInitiator.5", 
                    new Serializable[]{planToQueue.getName(), nextExecTime}));
            // Clashes move the time one millisecond later until the key is free, so two plans both
            // due at T land at T and T plus 1 ms.
            while (executionQueue.containsKey(nextExecTime))
            {
                nextExecTime = new Date(nextExecTime.getTime() + 1);
            }
            executionQueue.put(nextExecTime, planToQueueHandle);
            // notify needs this object's lock, which queuePlan does not take itself, so callers
            // must hold it; it wakes the run loop to reconsider the head of the queue.
            notify();
            return true;
        }
        return false;
    }

    public boolean canProcessPlan(ExecutionPlan checkPlan)
    {
        // Accepts ScheduledExecutionPlan and its subclasses, and only when at least one date is
        // set.
        if (ScheduledExecutionPlan.class.isAssignableFrom(checkPlan.getClass()))
        {
            ScheduledExecutionPlan checkSchedPlan = (ScheduledExecutionPlan)checkPlan;
            if (checkSchedPlan.getNumDates() > 0)
                return true;
        }
        return false;
    }
    
    public synchronized boolean powerManagementChange(PowerManagementEvent evt)
    {
    	// After a power-on, wakes the run loop so due plans are checked now rather than after the
    	// current wait; returns true in every case.
    	if (evt instanceof SystemHasPoweredOn)
    	{
    		notifyAll();
    	}
		
		return true;
	}
}
