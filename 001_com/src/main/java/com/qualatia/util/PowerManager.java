package com.qualatia.util;

import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.powermanagement.PowerManagementEvent;
import com.qualatia.util.powermanagement.PowerManagementListener;
import com.qualatia.util.powermanagement.SystemHasPoweredOn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Schedules wake ups and reports power state changes. On Linux a wake up is an RTC wake alarm
 * (/sys/class/rtc/rtc0/wakealarm, seconds since the epoch); without a writable alarm, wake ups
 * are not supported and only logged. A resume from sleep is noticed as a jump of the wall clock
 * against the monotonic clock, which stands still while the system sleeps, and is reported as
 * SystemHasPoweredOn. Linux offers no power off notice that could be refused, so none is sent.
 */
public class PowerManager
{
	public static final String kRTCWakeAlarmPath = "/sys/class/rtc/rtc0/wakealarm";
	static final long kResumeCheckIntervalMS = 10 * 1000;
	static final long kResumeJumpMS = 30 * 1000;

	protected File wakeAlarmFile;
	protected ArrayList<PowerManagementListener> listeners = new ArrayList<PowerManagementListener>();
	protected HashMap<String, ArrayList<String>> tasks = new HashMap<String, ArrayList<String>>();
	protected Thread resumeWatcher;
	protected Logger logger = Logger.getLogger(PowerManager.class);

	public PowerManager()
	{
		this(new File(kRTCWakeAlarmPath));
	}

	public PowerManager(File wakeAlarmFile)
	{
		this.wakeAlarmFile = wakeAlarmFile;
	}

	public boolean isWakeUpSupported()
	{
		return wakeAlarmFile.exists() && wakeAlarmFile.canWrite();
	}

	/**
	 * Sets the wake alarm to wakeTime, replacing any earlier one. The RTC alarm wakes from sleep
	 * and, where the firmware allows it, from power off, so wakeFromSleepOnly changes nothing here.
	 */
	public synchronized void wakeUpAt(Date wakeTime, boolean wakeFromSleepOnly)
	{
		if (!isWakeUpSupported())
		{
			logger.debug("Wake up not supported, "+wakeAlarmFile+" is not writable");
			return;
		}
		// The alarm must be cleared before a new time is accepted
		if (writeWakeAlarm("0"))
			writeWakeAlarm(Long.toString(wakeTime.getTime() / 1000));
	}

	public synchronized void cancelWakeup()
	{
		if (isWakeUpSupported())
			writeWakeAlarm("0");
	}

	private boolean writeWakeAlarm(String value)
	{
		try
		{
			FileWriter writer = new FileWriter(wakeAlarmFile);
			try
			{
				writer.write(value + "\n");
			} finally
			{
				writer.close();
			}
			return true;
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not write {0} to {1}", value, wakeAlarmFile.getPath()), e);
			return false;
		}
	}

	/**
	 * Records the schedule entries of a set. The wake ups themselves are programmed through
	 * wakeUpAt by the scheduler, so nothing is registered with the system.
	 */
	public synchronized void addTasks(String setName, Date date, String eventType, String description)
	{
		ArrayList<String> setTasks = tasks.get(setName);
		if (setTasks == null)
		{
			setTasks = new ArrayList<String>();
			tasks.put(setName, setTasks);
		}
		setTasks.add(eventType + " " + date + " " + description);
		logger.debug("Schedule entry for "+setName+": "+description);
	}

	public synchronized void removeAllTasks(String setName)
	{
		tasks.remove(setName);
	}

	public synchronized void addPowerManagementListener(PowerManagementListener addListener)
	{
		listeners.add(addListener);
		if (resumeWatcher == null)
		{
			resumeWatcher = new Thread("Power manager resume watcher")
			{
				public void run()
				{
					watchForResume();
				}
			};
			resumeWatcher.setDaemon(true);
			resumeWatcher.start();
		}
	}

	public synchronized void removePowerManagementListener(PowerManagementListener removeListener)
	{
		listeners.remove(removeListener);
	}

	/**
	 * Delivers the event to every listener and returns false if any of them refused it
	 */
	protected boolean sendEvent(PowerManagementEvent event)
	{
		PowerManagementListener [] sendListeners;
		synchronized(this)
		{
			sendListeners = listeners.toArray(new PowerManagementListener[listeners.size()]);
		}
		boolean accepted = true;
		for (PowerManagementListener curListener:sendListeners)
		{
			try
			{
				if (!curListener.powerManagementChange(event))
					accepted = false;
			} catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught exception delivering power management event"), t);
			}
		}
		return accepted;
	}

	protected void watchForResume()
	{
		long lastWallTime = System.currentTimeMillis();
		long lastMonotonicTime = System.nanoTime();
		while (true)
		{
			try
			{
				Thread.sleep(kResumeCheckIntervalMS);
			} catch (InterruptedException e)
			{
				return;
			}
			long wallTime = System.currentTimeMillis();
			long monotonicTime = System.nanoTime();
			long sleptMS = (wallTime - lastWallTime) - (monotonicTime - lastMonotonicTime) / 1000000;
			lastWallTime = wallTime;
			lastMonotonicTime = monotonicTime;
			if (sleptMS > kResumeJumpMS)
			{
				logger.debug("System resumed after about "+(sleptMS / 1000)+" s asleep");
				sendEvent(new SystemHasPoweredOn(this));
			}
		}
	}
}
