/*
 * Routes file system events to registered listeners, keeping a table from each volume to its
 * listener records. processEventsLoop pulls events from eventQueue and hands each to processEvent,
 * which picks the listeners for the event's volume, or all of them when the event has no path. It
 * then filters each listener by starting stream offset, listen path and include and exclude rules
 * before calling its handler. When the last replayed old event arrives, listeners still replaying
 * history are switched to current events. Removing the final listener stops reading through the
 * subclass's stopReadingSystemFSEvents.
 */
package com.qualatia.util.macos.macosx.fsevents;

import com.qualatia.util.BuffersDroppedException;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.ObjectQueue;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.fsevents.FSEventListener;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.MacOSXVolumeManager;
import com.qualatia.util.macos.macosx.fsevents.leopard.MacOSXLeopardFSEvent;
import com.qualatia.util.macos.macosx.fsevents.tiger.MacOSXEventsDroppedFSEvent;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class MacOSXFSEventsProcessor implements FSEventsProcessor
{
	/**
	 * A volume's entry is removed by removeFSEventListener once its list empties; processEvent
	 * reads this table to find whom to notify.
	 */
	protected Hashtable<Volume, ArrayList <ListenerInfo>> volumeListeners;
	protected Logger logger;
	protected VolumeManager volumeManager;
	protected ObjectQueue<MacOSXFSEvent>	eventQueue;
	/**
	 * When true, a closed queue or the end of processEventsLoop makes the loop send a
	 * dropped-events event to listeners.
	 */
	protected boolean readSystemFSEvents;
	/**
	 * True only while processEventsLoop is running.
	 */
	protected boolean processEventsThreadStarted = false;

	public MacOSXFSEventsProcessor()
	{
		logger = Logger.getLogger(getClass());
		volumeListeners = new Hashtable<Volume, ArrayList <ListenerInfo>>();
		volumeManager = SystemInfo.getSystemInfo().getVolumeManager();
		// Both hooks forward to volumeAddedEvent and volumeRemoveEvent, which are empty here and
		// left for subclasses to override.
		volumeManager.addPropertyChangeListener("volumeAdded", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				volumeAddedEvent(evt);
			}
		});
		volumeManager.addPropertyChangeListener("volumeRemoved", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				volumeRemoveEvent(evt);
			}
		});
	}
	
	/**
	 * Matches by identity and drops every record of the listener on every volume; removal goes
	 * through the iterators so the table and lists can change mid-walk. Synchronized on this
	 * processor.
	 */
	public synchronized void removeFSEventListener(FSEventListener removeListener)
	{
		logger.debug(new DebugLogMessage("FSEventListener remove request"));
		Iterator<Map.Entry<Volume, ArrayList <ListenerInfo>>> volumeListenersIterator = volumeListeners.entrySet().iterator();
		while (volumeListenersIterator.hasNext())
		{
			Map.Entry<Volume, ArrayList <ListenerInfo>> curEntry = volumeListenersIterator.next();
			logger.debug(new DebugLogMessage("Checking list for volume {0}", curEntry.getKey().getVolumeName()));
			ArrayList <ListenerInfo> listeners = curEntry.getValue();
			Iterator<ListenerInfo> listenersIterator = listeners.iterator();
			while (listenersIterator.hasNext())
			{
				ListenerInfo curInfo = listenersIterator.next();
				if (curInfo.listener == removeListener)
				{
					logger.debug(new DebugLogMessage("Removing listener for volume {0}", curEntry.getKey().getVolumeName()));
					listenersIterator.remove();
				}
			}
			if (listeners.size() == 0)
			{
				logger.debug(new DebugLogMessage("All listeners removed, removing volume {0}", curEntry.getKey().getVolumeName()));
				volumeListenersIterator.remove();
			}
		}
		// Runs whenever the table is empty afterwards, even if the listener was never registered.
		if (volumeListeners.size() == 0)
		{
			logger.debug(new DebugLogMessage("No listeners - shutting down FS Events reader"));
			stopReadingSystemFSEvents();
		}
	}

	/**
	 * Works on a local copy of eventQueue, so assigning a new queue to the field later does not
	 * redirect this loop; the loop ends only when the queue returns null and reports itself
	 * closed.
	 */
	protected void processEventsLoop()
	{
		ObjectQueue <MacOSXFSEvent> myEventQueue = eventQueue;
		processEventsThreadStarted = true;
		while(myEventQueue != null)
		{
			try
			{
				MacOSXFSEvent curEvent = myEventQueue.getObject();
				// A null from a queue that is still open does not end the loop.
				if (curEvent == null && myEventQueue.isClosed())
				{
					if (readSystemFSEvents)
					{
						logger.error("Internal event queue closed - exiting readEvents thread");
						processEvent(new MacOSXEventsDroppedFSEvent(0));
					}
					break;
				}
				processEvent(curEvent);
			}
			catch (BuffersDroppedException e)
			{
				// Lost buffers are turned into a dropped-events event and the loop keeps running.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Dropped buffers in event processing"), e);
				processEvent(new MacOSXEventsDroppedFSEvent(0));
			}
			catch (Throwable t) // Keep this loop going as long as we can, eat exceptions
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
			}
		}
		// After leaving the loop while still reading with listeners registered, listeners get
		// another dropped-events event; a closed queue therefore yields two of them.
		if (readSystemFSEvents)
		{
			if (volumeListeners.size() > 0)
			{
				processEvent(new MacOSXEventsDroppedFSEvent(0));
			}
		}
		processEventsThreadStarted = false;
	}

	public void volumeAddedEvent(PropertyChangeEvent evt) 
	{
	}

	public void volumeRemoveEvent(PropertyChangeEvent evt) 
	{
	}
	/**
	 * For an event with a path, the volume is found by device number when the event carries one,
	 * otherwise by path lookup, whose IOException leaves the volume null.
	 */
	protected void processEvent(MacOSXFSEvent event)
	{
		boolean debug = logger.isDebugEnabled();
		if (debug)
		{
			logger.debug(new DebugLogMessage("Got event {0}", event.toString()));
		}
		// First, check to see if we have any listeners for this
		ArrayList <ListenerInfo>listeners = null;
		// Marks the end of replayed history, after which the offset switch at the end of this
		// method runs.
		boolean lastOldEvent = false;
		if (event instanceof MacOSXLeopardFSEvent)
		{
			if (((MacOSXLeopardFSEvent)event).isLastOldEvent())
				lastOldEvent = true;
		}


		FilePath eventPath = event.getPath();
		if (eventPath != null)
		{
			Volume eventVolume = null;
			if (event.getDevice() != null)
			{
				eventVolume = ((MacOSXVolumeManager)volumeManager).getVolumeForDevIDFast(event.getDevice().getDeviceNum());
			}
			else
			{
				try 
				{
					eventVolume = volumeManager.getVolumeForPath(event.getPath());
				} 
				catch (IOException e)
				{
				}
			}
			// An event on an unknown volume is dropped, except the last old event, which continues
			// so the listener switch still happens.
			if (eventVolume == null && !lastOldEvent)
			{
				if (debug)
					if (event.getDevice() != null)
						logger.debug(new DebugLogMessage("Event volume id {0}, path {1} not on listen list, discarding", new Integer(event.getDevice().getDeviceNum()), event.getPath()));
					else
						logger.debug(new DebugLogMessage("Event volume id not set, path {0} not on listen list, discarding", event.getPath()));
				return;
			}
			// Null when no listeners are registered on the volume; delivery is then skipped but
			// the last-old-event step still runs.
			listeners = eventVolume == null ? null : volumeListeners.get(eventVolume);
			if (debug)
			{
				if (listeners == null)
					logger.debug(new DebugLogMessage("No listeners found"));
				else
					logger.debug(new DebugLogMessage("{0} listeners found", listeners.size()));
			}
		}
		else
		{
			// A pathless event goes to a new combined list, so a listener with records on several
			// volumes gets it once per record.
			listeners = new ArrayList<ListenerInfo>();
			Iterator<ArrayList <ListenerInfo>> volumeListenerIterator = volumeListeners.values().iterator();
			while (volumeListenerIterator.hasNext())
			{
				ArrayList <ListenerInfo> curVolumeListeners = volumeListenerIterator.next();
				listeners.addAll(curVolumeListeners);
			}
			logger.debug(new DebugLogMessage("Delivering to all listeners"));
		}
		if (listeners != null)
		{
			// Events other than Leopard ones always count as current.
			boolean isCurrent = true;
			if (event instanceof MacOSXLeopardFSEvent)
				if (!((MacOSXLeopardFSEvent)event).isCurrent())
					isCurrent = false;
			for (int curListenerNum = 0; curListenerNum < listeners.size(); curListenerNum++)
			{
				ListenerInfo curListenerInfo = listeners.get(curListenerNum);
				if (debug)
					logger.debug(new DebugLogMessage("Delivering to listener {0}", curListenerInfo.listener.getClass().getName()));
				boolean shouldProcess = true;
				Rule[] includeRules = curListenerInfo.includeRules;
				Rule[] excludeRules = curListenerInfo.excludeRules;
				FilePath listenPath = curListenerInfo.listenPath;

				// A listener still replaying old events (offset not since-now) ignores current
				// events until the switch at the end of this method.
				if (isCurrent && (!curListenerInfo.startingEventOffset.isSinceNow()))
				{
					shouldProcess = false;
					if (debug)
					{
						logger.debug(new DebugLogMessage("Skipping processing because this listener is still processing old events"));
					}
				}
				// Skips events before the listener's start; with start 100, an event at 90 gives
				// compareTo 1 and is skipped, while one at 100 gives 0 and is delivered. A
				// since-now start compares below every other offset, so it never skips an event
				// this way.
				if (event.getOffset() != null && curListenerInfo.startingEventOffset != null)
				{
					if (curListenerInfo.startingEventOffset.compareTo(event.getOffset()) > 0)
					{
						shouldProcess = false;
						if (debug)
						{
							logger.debug(new DebugLogMessage("Skipping processing because of event stream offset"));
						}
					}
				}
				// With an event path of null, no path or rule test runs, so pathless events reach
				// every listener that passed the offset checks.
				if (shouldProcess && (listenPath != null || includeRules != null || excludeRules != null))	// If we're not filtering, we can just shortcut through
				{
					if (eventPath != null)
					{
						if (listenPath != null)
						{
							if (!eventPath.startsWith(listenPath))
							{
								shouldProcess = false;
								if (debug)
									logger.debug(new DebugLogMessage("Skipping processing because {0} does not start with {1}", eventPath, listenPath));
							}
						}
						if (shouldProcess && (includeRules != null || excludeRules != null))
						{
							ClientFile eventFile;
							try 
							{
								// Rules are tested against a ClientFile built for the event path.
								eventFile = SystemInfo.getSystemInfo().getClientFileForPath(eventPath);
							} 
							catch (FileNotFoundException e)
							{
								// These breaks leave the listener loop entirely, so listeners
								// after this one miss the event too; the last-old-event step below
								// still runs.
								if (debug)
									logger.debug(new DebugLogMessage("Skipping processing because {0} was not found in file system", eventPath));
								// Might have gotten deleted before we could process it
								break;
							} 
							catch (IOException e) 
							{
								logger.error(new ErrorLogMessage("Caught exception"), e);
								break;
							}
							// Any rule returning something other than kNoMatch is enough; an empty
							// include array matches nothing, so the event is skipped.
							if (includeRules != null)
							{
								boolean match = false;
								for (int curIncludeRuleNum = 0; curIncludeRuleNum < includeRules.length; curIncludeRuleNum++)
								{
									if (includeRules[curIncludeRuleNum].matchesRule(eventFile) != RuleMatch.kNoMatch)
									{
										match = true;
										if (debug)
											logger.debug(new DebugLogMessage("Matched include rule {0}", includeRules[curIncludeRuleNum].toString()));
										break;
									}
								}
								if (!match)
								{
									shouldProcess = false;
									if (debug)
										logger.debug(new DebugLogMessage("Didn't match any include rules, skipping processing"));
								}
							}
							// Any matching exclude rule vetoes the event; an empty exclude array
							// excludes nothing.
							if (shouldProcess && excludeRules != null)
							{
								for (int curIncludeRuleNum = 0; curIncludeRuleNum < excludeRules.length; curIncludeRuleNum++)
								{
									if (excludeRules[curIncludeRuleNum].matchesRule(eventFile) != RuleMatch.kNoMatch)
									{
										shouldProcess = false;
										if (debug)
											logger.debug(new DebugLogMessage("Matched exclude rule {0}, skipping processing", excludeRules[curIncludeRuleNum].toString()));
										break;
									}
								}
							}
						}
						
					}
				}
				if (shouldProcess)
				{
					if (debug)
					{
						logger.debug(new DebugLogMessage("Processing event {0}", event.toString()));
					}
					// The handler runs synchronously on the thread calling processEvent.
					curListenerInfo.listener.handleFSEvent(event);	// If passes muster, deliver it to the listener
				}
			}
		}
		// Runs whether or not the event was delivered; every listener not yet at since-now is
		// given the shared since-now offset, so later current events reach it.
		if (lastOldEvent)
		{
			if (debug)
				logger.debug(new DebugLogMessage("Event {0} is marked as last old event", event.toString()));
			Iterator<ArrayList <ListenerInfo>> volumeListenerIterator = volumeListeners.values().iterator();
			while (volumeListenerIterator.hasNext())
			{
				ArrayList <ListenerInfo> curVolumeListeners = volumeListenerIterator.next();
				for (ListenerInfo curListenerInfo:curVolumeListeners)
				{
					// Old events are done, switch listeners that were replaying them over to current events
					if (!curListenerInfo.startingEventOffset.isSinceNow())
					{
						curListenerInfo.startingEventOffset = MacOSXFSEventStreamOffset.kFSEventStreamEventIdSinceNowOffset;
						if (debug)
							logger.debug(new DebugLogMessage("Resetting listener {0} to receive current events", curListenerInfo.listener.getClass().getName()));
					}
					else
					{
						if (debug)
							logger.debug(new DebugLogMessage("Not resetting listener {0}", curListenerInfo.listener.getClass().getName()));
					}
				}
			}
		}
	}
	/**
	 * Called from removeFSEventListener while holding this processor's lock once no listeners
	 * remain.
	 */
	protected abstract void stopReadingSystemFSEvents();

}
