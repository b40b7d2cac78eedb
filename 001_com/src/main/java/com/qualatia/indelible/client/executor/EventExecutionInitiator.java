/*
 * Starts scheduled plans in response to system events. Mounted volumes, reported through the
 * volume manager's volumeAdded property, and refused power-offs become InitiatorEvents queued by
 * processEvent, which wakes the run loop waiting on this object. run takes the oldest event and
 * calls selectEngineAndExecute for every queued plan whose initiating events include an equal
 * event. eventQueue and waitForEventQueue each have their own lock, and this object's monitor
 * carries the wait/notify hand-off between producers and run.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SystemShutdownEvent;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.indelible.client.logging.exceptionmsgs.AbortedLogMessage;
import com.qualatia.util.PowerManager;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.powermanagement.PowerManagementEvent;
import com.qualatia.util.powermanagement.PowerManagementListener;
import com.qualatia.util.powermanagement.SystemWillNotPowerOff;
import com.qualatia.util.powermanagement.SystemWillPowerOff;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EventExecutionInitiator extends Initiator implements PropertyChangeListener, PowerManagementListener, BackupSetQueueChangeListener 
{
	Vector<ScheduledExecutionPlan> waitForEventQueue;
	/**
	 * Events not yet matched, consumed oldest first by run.
	 */
	Vector<InitiatorEvent> eventQueue;
	PowerManager powerManager;
	boolean shuttingDown = false;
	
	public EventExecutionInitiator()
	{
		super(Logger.getLogger(EventExecutionInitiator.class));
		waitForEventQueue = new Vector<ScheduledExecutionPlan>();
		eventQueue = new Vector<InitiatorEvent>();
		SystemInfo.getSystemInfo().getVolumeManager().addPropertyChangeListener("volumeAdded", this);
		try 
		{
			// If the platform lacks power management, the error is logged and powerManager stays
			// null, so no shutdown events are ever produced.
			powerManager = SystemInfo.getSystemInfo().getPowerManager();
			powerManager.addPowerManagementListener(this);
		} catch (FeatureNotSupportedException e) 
		{
			logger.error(new ErrorLogMessage("PowerManagement is not supported on this platform"));
		}
	}
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.executor.Initiator#removeExecutionPlan(com.qualatia.indelible.client.ExecutionPlan)
	 */
	@Override
	public synchronized void removeExecutionPlan(ExecutionPlan removePlan)
	{
		// Removal relies on ExecutionPlan equality; an absent plan only produces an error log, not
		// an exception.
		synchronized(waitForEventQueue)
		{
			if (waitForEventQueue.contains(removePlan))
			{
				waitForEventQueue.remove(removePlan);
				logger.info(new InfoLogMessage("Removed event execution plan {0}", removePlan.getName()));
			}
			else
				logger.error(new ErrorLogMessage("Could not find event execution plan {0} for removal", removePlan.getName()));
		}
	}

	/**
	 * Accepts only ScheduledExecutionPlan instances, including subclasses, that list at least one
	 * initiating event.
	 */
	@Override
	public boolean canProcessPlan(ExecutionPlan checkPlan) {
		if (ScheduledExecutionPlan.class.isAssignableFrom(checkPlan.getClass()))
		{
			ScheduledExecutionPlan checkSchedPlan = (ScheduledExecutionPlan)checkPlan;
			if (checkSchedPlan.getNumEvents() > 0)
				return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.executor.Initiator#queuePlan(com.qualatia.indelible.client.ExecutionPlan)
	 */
	@Override
	boolean queuePlan(ExecutionPlan planToQueue) 
	{
		// Any other plan type is rejected with IllegalArgumentException.
		if (ScheduledExecutionPlan.class.isAssignableFrom(planToQueue.getClass()))
		{
			synchronized(waitForEventQueue)
			{
				logger.info(new InfoLogMessage("Queued event execution plan {0}", planToQueue.getName()));
				// An older copy of the same plan is replaced, so each plan is checked once per event
				// with its current events.
				waitForEventQueue.remove(planToQueue);
				waitForEventQueue.add((ScheduledExecutionPlan)planToQueue);
			}
			return true;
		}
		else
			throw new IllegalArgumentException();
	}
	public synchronized void processEvent(InitiatorEvent event)
	{
		synchronized(eventQueue)
		{
			eventQueue.add(event);
		}
		// Holding this object's monitor, through the synchronized method, is what makes notify
		// legal; it wakes run, which waits on the same monitor.
		notify();
	}
	
	/**
	 * Never returns, because each Throwable from one iteration is logged and the loop moves on to
	 * the next event.
	 */
	public void run()
	{
		while(true)
		{
			try
			{
				synchronized(this)
				{
					// Re-checking the size guards against spurious wakeups, and interrupts are
					// swallowed, so interrupting the thread does not stop it.
					while(eventQueue.size() == 0)
					{
						try
						{
							wait();
						}
						catch(InterruptedException e)
						{
							// Ignore
						}
					}
				}
				try
				{
					// An abort is only logged here; the event is still taken and matched.
					myPauser.checkPauseAndAbort();
				} catch (AbortedException e) 
				{
					logger.error(new AbortedLogMessage(), e);
				}
				InitiatorEvent checkEvent;
				synchronized(eventQueue)
				{
					// Removed under the queue lock after the monitor is released, so producers can
					// keep adding events while plans are matched.
					checkEvent = eventQueue.get(0);
					eventQueue.remove(0);
				}
				synchronized(waitForEventQueue)
				{
					Iterator<ScheduledExecutionPlan> waitForEventQueueIterator = waitForEventQueue.iterator();
					while(waitForEventQueueIterator.hasNext())
					{
						ScheduledExecutionPlan checkPlan = waitForEventQueueIterator.next();
						InitiatorEvent[] events = checkPlan.getInitiatingEvents();
						
						for (int curEventNum = 0; curEventNum < events.length; curEventNum++)
						{
							// There is no break, so a plan that lists the same event twice is
							// executed twice for one occurrence.
							if (events[curEventNum].equals(checkEvent))
							{
								selectEngineAndExecute(checkPlan);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught unexpected exception in EventExecutionInitiator"), t);
				continue;
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Only volumeAdded is registered, so the new value is treated as the mounted Volume.
		Volume newVolume = (Volume)evt.getNewValue();
		VolumeMountedEvent mountedEvent = new VolumeMountedEvent(newVolume);
		processEvent(mountedEvent);
	}

	@Override
	public void queuedFileChange(BackupSet setQueuedTo, long totalFilesQueued,
			long totalBytesQueued) {
		// We don't care at this point
		
	}
	/**
	 * Refuses a pending power-off by returning false, and queues a SystemShutdownEvent, when a
	 * queued plan waits for shutdown. Other events return true.
	 */
	public synchronized boolean powerManagementChange(PowerManagementEvent evt) 
	{
		// Matching uses InitiatorEvent equality, so a fresh SystemShutdownEvent finds any plan
		// waiting for shutdown.
		if (evt instanceof SystemWillPowerOff && hasEventInQueue(new SystemShutdownEvent()))
		{
			logger.debug(new DebugLogMessage("Received system shutdown event with tasks to run at shutdown - aborting shutdown"));
			processEvent(new SystemShutdownEvent());
			shuttingDown = true;
			return false;
		}
		if (evt instanceof SystemWillNotPowerOff)
		{
			// Nothing to do
		}
		return true;
	}
	/**
	 * Returns true if checkEvent is referenced by any queued plan.
	 */
	protected boolean hasEventInQueue(InitiatorEvent checkEvent) {
		// Scans under the same lock that run uses, so it never sees the plan list mid-change.
		synchronized(waitForEventQueue)
		{
			Iterator<ScheduledExecutionPlan> waitForEventQueueIterator = waitForEventQueue.iterator();
			while(waitForEventQueueIterator.hasNext())
			{
				ScheduledExecutionPlan checkPlan = waitForEventQueueIterator.next();
				InitiatorEvent[] events = checkPlan.getInitiatingEvents();
				
				for (int curEventNum = 0; curEventNum < events.length; curEventNum++)
				{
					if (events[curEventNum].equals(checkEvent))
					{
						return true;
					}
				}
			}
		}
		return false;
	}


}
