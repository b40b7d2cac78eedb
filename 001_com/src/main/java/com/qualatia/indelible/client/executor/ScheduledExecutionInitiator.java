/*
 * Runs scheduled execution plans at their times. Plans are kept in a map keyed by next run date,
 * and a single loop in run takes the earliest due entry once an engine is registered and hands it
 * to selectEngineAndExecute. queuePlan computes the next date and adds the plan, and
 * removeExecutionPlan drops it. Both notify the loop, as do power-on events and changes to the
 * WakeFromPowerLevel preference. The map is guarded by this object's monitor, while plans are
 * loaded outside it. While waiting, the loop asks the power manager to wake the machine before the
 * next plan that wants it, or cancels that wakeup.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.logging.exceptionmsgs.AbortedLogMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The Scheduled Execution Initiator takes ScheduledExecutionPlans and runs them.
 */
public class ScheduledExecutionInitiator extends Initiator implements PowerManagementListener
{
	/**
	 * Keys are run dates and values are plan handles; run treats firstKey as the next plan due,
	 * and two plans cannot share a key, which is why queuePlan shifts colliding dates.
	 */
	TreeMap<Date, IndelibleObjectHandle<ExecutionPlan>>						executionQueue = new TreeMap<Date, IndelibleObjectHandle<ExecutionPlan>>(new DateComparator());
	ExecutionPlanStorageIF eps;
	
	/**
	 * Stays null when power management is not supported, so every use checks for null.
	 */
	PowerManager powerManager;
	
	public ScheduledExecutionInitiator(ExecutionPlanStorageIF inEPS)
	{
		super(Logger.getLogger(ScheduledExecutionInitiator.class));
		eps = inEPS;
		try
		{
			powerManager = SystemInfo.getSystemInfo().getPowerManager();
			// Cancels any pending wakeup, since the queue starts empty.
			powerManager.cancelWakeup();
			powerManager.addPowerManagementListener(this);
			// A change to the wake level wakes the run loop so it can schedule or cancel a wakeup
			// right away instead of at its next timeout.
			IndelibleClientPreferences.getProperties().addPropertyChangeListener("com.qualatia.indelible.client.WakeFromPowerLevel", new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent evt) 
				{
					wakeFromPowerLevelChanged();
				}

			});;
		} catch (FeatureNotSupportedException e)
		{
			logger.error(new ErrorLogMessage("PowerManagement not supported on this platform"));
		}
	}
	
	@Override
	public synchronized void removeExecutionPlan(ExecutionPlan removePlan)
	{
		// The lookup relies on handle equality: a fresh handle for the same plan must equal the
		// queued one.
		IndelibleObjectHandle<ExecutionPlan> removeHandle = new IndelibleObjectHandle<ExecutionPlan>(removePlan);
		if (executionQueue.containsValue(removeHandle))
		{
			removeFromQueue(removeHandle);
			logger.info(new InfoLogMessage("Removing scheduled execution plan {0}", new Serializable[]{removePlan.getName()}));
		}
		else
		{
			logger.error(new ErrorLogMessage("Scheduled execution plan {0} could not be found for removal", new Serializable[]{removePlan.getName()}));
		}
		// Wakes the run loop so it recomputes its next date and wakeup without the removed plan.
		notify();
	}
	
	/**
	 * Removes every entry whose handle equals the given one, working through the values view so
	 * the map itself shrinks; both callers here hold this object's monitor.
	 */
	void removeFromQueue(IndelibleObjectHandle<ExecutionPlan> removePlanHandle)
	{
		Collection<IndelibleObjectHandle<ExecutionPlan>> values = executionQueue.values();
		Iterator<IndelibleObjectHandle<ExecutionPlan>> valuesIterator = values.iterator();
		while (valuesIterator.hasNext())
		{
			IndelibleObjectHandle<ExecutionPlan> curPlanHandle = valuesIterator.next();
			if (curPlanHandle.equals(removePlanHandle))
				valuesIterator.remove();
		}
	}
	
	/**
	 * Checks each of the currently queued plans to see if we should wake or power on for it
	 */
	boolean hasExecutionPlansToPowerOnFor()
	{
		Collection<IndelibleObjectHandle<ExecutionPlan>> values = executionQueue.values();
		Iterator<IndelibleObjectHandle<ExecutionPlan>> valuesIterator = values.iterator();
		while (valuesIterator.hasNext())
		{
			IndelibleObjectHandle<ExecutionPlan> curPlanHandle = valuesIterator.next();
			// A plan that fails to load is logged and skipped, so one bad entry cannot stop the
			// check.
			try
			{
				ScheduledExecutionPlan curPlan = (ScheduledExecutionPlan)curPlanHandle.getObject();
				if (curPlan.isWakeFromSleepOrPowerOff())	// This plan is scheduled to wake from sleep
					return true;
			} catch (Exception e)
			{
				logger.error(new ErrorLogMessage("Caught exception retrieving plan"), e);
			}

		}
		return false;
	}
	
	/**
	 * Returns the earliest queued date whose plan wants to wake from sleep or power off, or null
	 * if none does; with plans at 01:00 (no wake) and 03:00 (wake) it returns 03:00.
	 */
	Date getNextWakeupTime() throws RemoteException, IOException
	{
		TreeMap<Date, IndelibleObjectHandle<ExecutionPlan>> queue;
		synchronized(this)
		{
			// Copies the map under the lock so plans can be loaded without holding it; later queue
			// changes are seen on the next pass.
			queue = new TreeMap<Date, IndelibleObjectHandle<ExecutionPlan>>(executionQueue);
		}
		Collection<Date> times = queue.keySet();
		Iterator<Date> timesIterator = times.iterator();
		while (timesIterator.hasNext())
		{
			Date execTime = timesIterator.next();
			IndelibleObjectHandle<ExecutionPlan> curPlanHandle = queue.get(execTime);
			if (curPlanHandle != null)
			{
				try
				{
					ScheduledExecutionPlan curPlan = (ScheduledExecutionPlan) curPlanHandle.getObject();
					if (curPlan.isWakeFromSleepOrPowerOff())
						return execTime;
				} catch (Exception e)
				{
					logger.error(new ErrorLogMessage("Caught exception retrieving plan"), e);
				}
			}
		}
		return null;
	}
	/**
	 * Never returns. Any Throwable is logged and the loop starts over.
	 */
	public void run()
	{
		Date	wakeupPlanTime = null;
		// Kept across passes so a change of wake level can force a reschedule or a cancel.
		int prevWakeupType = getWakeupType();
		while (true)
		{	
			try
			{
				ScheduledExecutionPlan curExecPlan = null;
				while (curExecPlan == null)
				{
					// The queued plans are read outside this object's monitor, since the plan storage
					// calls the initiators while it holds its own
					int wakeupType = getWakeupType();
					Date checkWakeupTime = wakeupType > 0 ? getNextWakeupTime() : null;
					IndelibleObjectHandle<ExecutionPlan> curExecPlanHandle = null;
					synchronized(this)
					{
						try
						{
							// An abort here is only logged; the loop goes on waiting for plans.
							myPauser.checkPauseAndAbort();
						} catch (AbortedException e1)
						{
							logger.error(new AbortedLogMessage(), e1);
						}
						// With nothing queued, any wakeup is cancelled and the loop waits with no
						// timeout until queuePlan, removeExecutionPlan, or a power or preference
						// event notifies it.
						if (executionQueue.size() == 0)
						{
							try
							{
								// Nothing to process, we can probably safely cancel the power manager queued wakeups here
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
						Date nextExec = executionQueue.firstKey();
						logger.debug(new DebugLogMessage("Next exec time is "+nextExec));
						// A plan is taken only when it is due and at least one engine is
						// registered; a due plan with no engine stays queued and is rechecked
						// after the one-minute wait.
						if (nextExec.getTime() <= System.currentTimeMillis() && !executionEngines.isEmpty())
						{
							curExecPlanHandle = executionQueue.remove(nextExec);
						}
						else
						{
							try
							{
								// Negative when the plan is overdue but no engine is available.
								long waitTime = nextExec.getTime() - System.currentTimeMillis();
								if (wakeupType > 0)	// Are we supposed to be waking up from sleep?
								{
									// Schedules a wakeup when there is a plan to wake for and
									// either none was scheduled, the target date changed, or the
									// wake level changed since the last pass.
									if (checkWakeupTime != null && (wakeupPlanTime == null || !wakeupPlanTime.equals(checkWakeupTime) || prevWakeupType != wakeupType))	// If so, schedule wakeup
									{
										wakeupPlanTime = checkWakeupTime;
										String secondsToWakeBeforeBackupStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.clients.secondsToWakeBeforeBackup");
										// The default lead time is five minutes (300000 ms); the
										// preference is in seconds, so 120 gives 120000 ms, and a
										// non-integer value keeps the default.
										long msToWakeBefore = 5 * 60 * 1000;
										if (secondsToWakeBeforeBackupStr != null)
										{
											try
											{
												msToWakeBefore = Integer.parseInt(secondsToWakeBeforeBackupStr) * 1000;
											} catch (NumberFormatException e)
											{
												logger.error(new ErrorLogMessage("SecondsToWakeBeforeBackup property is not an integer.  Currently = {0}", new Serializable[]{secondsToWakeBeforeBackupStr}));
											}
										}
										// For a plan at 03:00 with the default lead, the machine
										// is asked to wake at 02:55.
										Date scheduledWakeupTime = new Date(checkWakeupTime.getTime() - msToWakeBefore);
										boolean wakeFromSleepOnly = true;
										// Level 1 wakes only from sleep; level 2 also wakes from
										// power off.
										if (wakeupType == 2)	// Wake from power off as well
											wakeFromSleepOnly = false;
										if (powerManager != null)
											powerManager.wakeUpAt(scheduledWakeupTime, wakeFromSleepOnly);
										logger.debug("Scheduled power manager to wake up at "+scheduledWakeupTime+" wakeFromSleepOnly = "+wakeFromSleepOnly);
									}
									else if (checkWakeupTime == null || (wakeupPlanTime != null && !wakeupPlanTime.equals(checkWakeupTime)))// No wakeup is scheduled, cancel any scheduled wakeups
									{
										logger.debug("No plan scheduled that we should wake from sleep/power off for - cancelling power manager wakeup");
										if (powerManager != null)
											powerManager.cancelWakeup();
										wakeupPlanTime = null;
									}
								}
								else
								{
									// The wake level is now 0; if it was just switched off, the
									// earlier wakeup is cancelled once.
									if (prevWakeupType != wakeupType)
									{
										if (powerManager != null)
											powerManager.cancelWakeup();
									}
								}
								prevWakeupType = wakeupType;
								// Caps each wait at one minute so due plans, new engines and
								// preference changes are rechecked at least that often. A value of
								// 0 or less is also set to a minute, since wait(0) would block
								// with no timeout.
								if (waitTime > 60 * 1000 || waitTime <= 0)
									waitTime = 60 * 1000;
								logger.debug("Sleeping for "+waitTime+" ms");
								wait(waitTime);
							} catch (InterruptedException e)
							{
							}
						}
					}
					if (curExecPlanHandle != null)
					{
						// The plan is loaded after leaving the synchronized block, keeping to the
						// lock order noted above.
						curExecPlan = (ScheduledExecutionPlan) curExecPlanHandle.getObject();
						logger.debug("Time to run plan "+curExecPlan.getName()+" ("+curExecPlan.getOID()+")");
					}
				}
				// Runs outside the monitor, so other callers can take it during this call.
				selectEngineAndExecute(curExecPlan);
			}
			catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught throwable"), t);
			}
		}
	}
	
	/**
	 * Reads the wake level: 0 off, 1 sleep, 2 sleep and power off. A missing, non-numeric or
	 * out-of-range value is logged and treated as 0; parseInt of null also throws
	 * NumberFormatException.
	 */
	int getWakeupType()
	{
		String wakeupTypeStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.WakeFromPowerLevel");
		int wakeupType = 0;
		try
		{
			wakeupType = Integer.parseInt(wakeupTypeStr);
			if (wakeupType < 0 || wakeupType > 2)
			{
				logger.error(new ErrorLogMessage("WakeFromPowerLevel is out of range (value = {0})", wakeupType));
				wakeupType = 0;
			}
		} catch (NumberFormatException e)
		{
			logger.error(new ErrorLogMessage("WakeFromPowerLevel is non-numeric ({0})", new Serializable[]{wakeupTypeStr}));
		}
		return wakeupType;
	}
	
	@Override
	boolean queuePlan(ExecutionPlan execPlanToQueue)
	{
		// Callers must hold this object's monitor, because notify below throws
		// IllegalMonitorStateException otherwise; the cast admits only ScheduledExecutionPlan
		// arguments.
		ScheduledExecutionPlan planToQueue = (ScheduledExecutionPlan)execPlanToQueue;
		logger.debug(new DebugLogMessage("Queuing plan {0}", new Serializable[]{planToQueue.getName()}));
		IndelibleObjectHandle<ExecutionPlan> planToQueueHandle = new IndelibleObjectHandle<ExecutionPlan>(execPlanToQueue);
		// A plan already queued is removed first, so after this call it sits in the map at most
		// once, under its fresh date.
		if (executionQueue.containsValue(planToQueueHandle))
		{
			removeFromQueue(planToQueueHandle);
			logger.debug(new DebugLogMessage("{0} was already queued - requeuing", new Serializable[]{planToQueue.getName()}));
		}
		Date now = new Date();
		// The next run is computed from now; null means there is no future date, and then the plan
		// is not queued and false is returned.
		Date nextExecTime = planToQueue.getNextExecutionTime(now);
		if (nextExecTime != null)
		{
			logger.info(new InfoLogMessage("Queuing plan {0} for execution at {1}", new Serializable[]{planToQueue.getName(), nextExecTime}));

			// Already has a plan scheduled for this time!
			// Add a millisecond on, but there's probably a better way to do this
			while (executionQueue.containsKey(nextExecTime))
			{
				// Two plans due at 09:00:00.000 end up at .000 and .001, keeping both in the map.
				nextExecTime = new Date(nextExecTime.getTime() + 1);
			}
			executionQueue.put(nextExecTime, planToQueueHandle);
			notify();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean canProcessPlan(ExecutionPlan checkPlan)
	{
		// Accepts only ScheduledExecutionPlan and its subclasses that have at least one date.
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
		// Waking the loop after power-on lets it pick up plans that came due while the system was
		// off; the method returns true in every case.
		if (evt instanceof SystemHasPoweredOn)
			notifyAll();
		return true;
	}

	private synchronized void wakeFromPowerLevelChanged()
	{
		notifyAll();		// We need to reschedule wakeup or lack thereof when wake from power level changes 
	}
}
