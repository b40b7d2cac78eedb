/*
 * Each Registration links a root path and its rules to a listener. start creates the watch
 * service, watches every directory below each root, and runs processEvents on a daemon thread.
 * stop closes the service, which ends that thread through ClosedWatchServiceException. Each cycle
 * of at most one second first sends pending dropped-events notices, then turns a key's events into
 * LinuxFSEvents for deliver, which filters them by root and rules. registrations and watchedDirs
 * change only under this object's monitor, and listeners are called outside it.
 */
package com.qualatia.util.fsevents;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * FSEventsProcessor for Linux on java.nio's WatchService (inotify). Every directory below each
 * listened path is watched; new directories are added as they appear and their contents reported
 * as created. Lost events (queue overflow, watch limit reached, or a listener resuming from a saved
 * offset, since Linux keeps no history) are reported as a LinuxFSEvent of type kEventsDropped.
 */
public class LinuxFSEventsProcessor implements FSEventsProcessor
{
	static class Registration
	{
		Path root;
		Rule [] includeRules;
		Rule [] excludeRules;
		FSEventListener listener;
		/**
		 * Set when the listener owes a kEventsDropped notice; deliverMissedEvents clears it.
		 */
		boolean missedEvents;
	}

	protected ArrayList<Registration> registrations = new ArrayList<Registration>();
	/**
	 * Maps each watch key to its directory, so the relative names that events carry can be
	 * resolved.
	 */
	protected HashMap<WatchKey, Path> watchedDirs = new HashMap<WatchKey, Path>();
	protected WatchService watchService;
	/**
	 * Seeded from the clock at construction, then raised by one for each event and each
	 * dropped-events notice.
	 */
	protected AtomicLong nextEventID = new AtomicLong(System.currentTimeMillis());
	protected Logger logger = Logger.getLogger(LinuxFSEventsProcessor.class);

	public synchronized void addFSEventListener(Volume volume, FilePath path, FSStreamOffset startOffset, Rule [] includeRules,
			Rule [] excludeRules, FSEventListener listener)
	{
		// A null volume means the file system root; a null path means the whole root.
		String rootPath = volume != null ? volume.getRoot().getAbsolutePath() : File.separator;
		Registration registration = new Registration();
		registration.root = path != null ? Paths.get(rootPath, path.toString()) : Paths.get(rootPath);
		registration.includeRules = includeRules;
		registration.excludeRules = excludeRules;
		registration.listener = listener;
		// Any saved offset leads to a dropped-events notice, since no history can be replayed. A
		// null or since-now offset does not.
		registration.missedEvents = startOffset != null && !startOffset.isSinceNow();
		registrations.add(registration);
		// Before start, the registration is only recorded; start then watches it.
		if (watchService != null)
			registerTree(registration.root, null);
	}

	public synchronized void removeFSEventListener(FSEventListener listener)
	{
		Iterator<Registration> registrationIterator = registrations.iterator();
		while (registrationIterator.hasNext())
		{
			// Compares by identity and removes every registration of that listener.
			if (registrationIterator.next().listener == listener)
				registrationIterator.remove();
		}
		Iterator<WatchKey> keyIterator = watchedDirs.keySet().iterator();
		while (keyIterator.hasNext())
		{
			WatchKey checkKey = keyIterator.next();
			// Then cancels keys for directories that no remaining root covers. Directories still
			// under another registration's root keep their watch.
			if (!isListenedTo(watchedDirs.get(checkKey)))
			{
				checkKey.cancel();
				keyIterator.remove();
			}
		}
	}

	public synchronized void start()
	{
		// A second start does nothing.
		if (watchService != null)
			return;
		try
		{
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not create watch service, no file system events"), e);
			// Registrations are kept, so a later start can try again.
			return;
		}
		for (Registration curRegistration:registrations)
			registerTree(curRegistration.root, null);
		// The thread keeps its own copy of the service. After stop and a new start, the old thread
		// still polls the closed service and exits, rather than reading the field's new value.
		final WatchService runWatchService = watchService;
		Thread eventThread = new Thread("Linux FS events")
		{
			public void run()
			{
				processEvents(runWatchService);
			}
		};
		eventThread.setDaemon(true);
		eventThread.start();
	}

	public synchronized void stop()
	{
		if (watchService == null)
			return;
		try
		{
			watchService.close();
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception closing watch service"), e);
		}
		// Keys from a closed service are invalid, so only their mappings need clearing.
		watchService = null;
		watchedDirs.clear();
	}

	private boolean isListenedTo(Path dir)
	{
		for (Registration curRegistration:registrations)
		{
			// Path.startsWith compares whole name elements, so /data/abc is not under /data/ab.
			if (dir.startsWith(curRegistration.root))
				return true;
		}
		return false;
	}

	/**
	 * Watches dir and every directory below it. Paths found are added to foundPaths if given.
	 */
	protected synchronized void registerTree(Path dir, final List<Path> foundPaths)
	{
		final WatchService registerService = watchService;
		// Nothing happens before start, or when dir is not a directory, for example when it was
		// deleted again.
		if (registerService == null || !Files.isDirectory(dir))
			return;
		try
		{
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
			{
				public FileVisitResult preVisitDirectory(Path curDir, BasicFileAttributes attrs) throws IOException
				{
					// Each directory is registered before its children are visited, so entries
					// created inside it during the walk still raise events.
					WatchKey key = curDir.register(registerService, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
					watchedDirs.put(key, curDir);
					if (foundPaths != null)
						foundPaths.add(curDir);
					return FileVisitResult.CONTINUE;
				}

				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				{
					if (foundPaths != null)
						foundPaths.add(file);
					return FileVisitResult.CONTINUE;
				}

				public FileVisitResult visitFileFailed(Path file, IOException e)
				{
					// Unreadable entries are skipped and the walk goes on.
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e)
		{
			// Usually the inotify watch limit; changes below dir can no longer be seen
			logger.error(new ErrorLogMessage("Could not watch {0}", dir.toString()), e);
			// Every registration whose root contains dir gets a dropped-events notice.
			for (Registration curRegistration:registrations)
			{
				if (dir.startsWith(curRegistration.root))
					curRegistration.missedEvents = true;
			}
		}
	}

	protected void processEvents(WatchService runWatchService)
	{
		while (true)
		{
			WatchKey key;
			try
			{
				// The one-second timeout lets missed-events notices go out even when nothing
				// changes.
				key = runWatchService.poll(1, TimeUnit.SECONDS);
			} catch (ClosedWatchServiceException e)
			{
				// This is how stop ends the thread.
				return;
			} catch (InterruptedException e)
			{
				return;
			}
			// Runs before the key's events, so a notice comes before events from the same cycle.
			deliverMissedEvents();
			if (key == null)
				continue;
			Path dir;
			synchronized(this)
			{
				dir = watchedDirs.get(key);
			}
			for (WatchEvent<?> curEvent:key.pollEvents())
			{
				if (curEvent.kind() == StandardWatchEventKinds.OVERFLOW)
				{
					deliver(null, LinuxFSEvent.kEventsDropped);
					continue;
				}
				// The key was dropped by removeFSEventListener or stop, so its leftover events are
				// ignored.
				if (dir == null)
					continue;
				Path changed = dir.resolve((Path)curEvent.context());
				if (curEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE)
				{
					ArrayList<Path> createdPaths = new ArrayList<Path>();
					// A new directory is walked and watched, and it and everything in it are
					// reported as created, because anything made inside before the watch existed
					// raised no event. Example: a new dir a holding b/f gives created events for
					// a, a/b and a/b/f.
					if (Files.isDirectory(changed))
						registerTree(changed, createdPaths);
					else
						createdPaths.add(changed);
					for (Path createdPath:createdPaths)
						deliver(createdPath, LinuxFSEvent.kCreated);
				}
				else if (curEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE)
					deliver(changed, LinuxFSEvent.kDeleted);
				else
					deliver(changed, LinuxFSEvent.kModified);
			}
			// reset returns false when the key is no longer valid, for example after its directory
			// was deleted. The mapping is then dropped.
			if (!key.reset())
			{
				synchronized(this)
				{
					watchedDirs.remove(key);
				}
			}
		}
	}

	private void deliverMissedEvents()
	{
		ArrayList<FSEventListener> missedListeners = new ArrayList<FSEventListener>();
		synchronized(this)
		{
			for (Registration curRegistration:registrations)
			{
				if (curRegistration.missedEvents)
				{
					// Cleared under the lock, so each flag gives exactly one notice.
					curRegistration.missedEvents = false;
					missedListeners.add(curRegistration.listener);
				}
			}
		}
		for (FSEventListener curListener:missedListeners)
		{
			try
			{
				curListener.handleFSEvent(new LinuxFSEvent(null, LinuxFSEvent.kEventsDropped, newOffset()));
			} catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught exception delivering file system event"), t);
			}
		}
	}

	private LinuxFSStreamOffset newOffset()
	{
		return new LinuxFSStreamOffset(nextEventID.getAndIncrement());
	}

	protected void deliver(Path changed, int eventType)
	{
		Registration [] deliverTo;
		synchronized(this)
		{
			deliverTo = registrations.toArray(new Registration[registrations.size()]);
		}
		// One event and one offset are shared by every registration that receives it.
		LinuxFSEvent event = new LinuxFSEvent(changed != null ? FilePath.getFilePath(changed.toString()) : null, eventType, newOffset());
		ClientFile eventFile = null;
		// The file is looked up at most once per event, and only when a matching registration has
		// rules.
		boolean fileLookedUp = false;
		for (Registration curRegistration:deliverTo)
		{
			// A null path (overflow) goes to every registration, without root or rule checks.
			if (changed != null)
			{
				if (!changed.startsWith(curRegistration.root))
					continue;
				if (curRegistration.includeRules != null || curRegistration.excludeRules != null)
				{
					if (!fileLookedUp)
					{
						fileLookedUp = true;
						try
						{
							eventFile = SystemInfo.getSystemInfo().getClientFileForPath(changed.toString());
							// A file that no longer exists is treated like a failed lookup.
							if (!eventFile.exists())
								eventFile = null;
						} catch (IOException e)
						{
							eventFile = null;
						}
					}
					// A file that is gone can't be checked against the rules, its event passes
					if (eventFile != null && !passesRules(eventFile, curRegistration))
						continue;
				}
			}
			try
			{
				curRegistration.listener.handleFSEvent(event);
			} catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught exception delivering file system event"), t);
			}
		}
	}

	private boolean passesRules(ClientFile eventFile, Registration registration)
	{
		// Include: at least one rule must give anything other than kNoMatch; null include rules
		// admit everything, while an empty array admits nothing. Exclude: any single match rejects
		// the file.
		if (registration.includeRules != null)
		{
			boolean included = false;
			for (Rule curRule:registration.includeRules)
			{
				if (curRule.matchesRule(eventFile) != RuleMatch.kNoMatch)
				{
					included = true;
					break;
				}
			}
			if (!included)
				return false;
		}
		if (registration.excludeRules != null)
		{
			for (Rule curRule:registration.excludeRules)
			{
				if (curRule.matchesRule(eventFile) != RuleMatch.kNoMatch)
					return false;
			}
		}
		return true;
	}
}
