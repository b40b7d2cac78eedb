/*
 * Watches the whole file system through a single FSEvents stream on "/" via JNA.
 * addFSEventListener records listeners per volume and calls start, which on first use creates the
 * bounded event queue and the processing thread, then starts the stream thread. That thread
 * creates the stream, schedules it on its own run loop and blocks in CFRunLoopRun while the native
 * callback turns each batch into events through queueEvent. historyDone, shared by the starting
 * thread and the callback, makes events current only after the history-done flag arrives.
 * stopStream stops the run loop and joins the thread; the public entry points are synchronized, so
 * stream setup and teardown do not overlap.
 */
package com.qualatia.util.macos.macosx.fsevents.leopard;

import com.qualatia.util.FilePath;
import com.qualatia.util.ObjectQueue;
import com.qualatia.util.Volume;
import com.qualatia.util.fsevents.FSEventListener;
import com.qualatia.util.fsevents.FSStreamOffset;
import com.qualatia.util.macos.macosx.fsevents.ListenerInfo;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEvent;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEventStreamOffset;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEventsProcessor;
import com.qualatia.util.macos.macosx.fsevents.tiger.MacOSXEventsDroppedFSEvent;
import com.qualatia.util.rules.Rule;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Reads one FSEvents stream (Mac OS X 10.5 and later) for the whole machine on a thread with its
 * own run loop. The stream starts at the earliest event ID a listener asked for; replayed events
 * are not current until the stream reports the end of its history.
 */
public class MacOSXLeopardFSEventsProcessor extends MacOSXFSEventsProcessor
{
	/**
	 * NoDefer: the first event after a quiet spell is delivered at once rather than after the
	 * latency.
	 */
	private static final int kFSEventStreamCreateFlagNoDefer = 0x00000002;
	private static final int kFSEventStreamEventFlagUserDropped = 0x00000002;
	private static final int kFSEventStreamEventFlagKernelDropped = 0x00000004;
	private static final int kCFStringEncodingUTF8 = 0x08000100;
	/**
	 * Seconds the stream may gather events before calling back.
	 */
	private static final double kLatency = 1.0;

	interface CoreServices extends Library
	{
		Pointer FSEventStreamCreate(Pointer allocator, FSEventStreamCallback callback, Pointer context, Pointer pathsToWatch,
				long sinceWhen, double latency, int flags);
		void FSEventStreamScheduleWithRunLoop(Pointer stream, Pointer runLoop, Pointer runLoopMode);
		byte FSEventStreamStart(Pointer stream);
		void FSEventStreamStop(Pointer stream);
		void FSEventStreamInvalidate(Pointer stream);
		void FSEventStreamRelease(Pointer stream);
	}

	interface CoreFoundation extends Library
	{
		Pointer CFRunLoopGetCurrent();
		void CFRunLoopRun();
		void CFRunLoopStop(Pointer runLoop);
		Pointer CFStringCreateWithCString(Pointer allocator, String string, int encoding);
		Pointer CFArrayCreate(Pointer allocator, Pointer [] values, NativeLong numValues, Pointer callBacks);
	}

	interface FSEventStreamCallback extends Callback
	{
		void invoke(Pointer streamRef, Pointer clientInfo, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds);
	}

	private final CoreServices coreServices = Native.load("CoreServices", CoreServices.class);
	private final CoreFoundation coreFoundation = Native.load("CoreFoundation", CoreFoundation.class);
	private Thread streamThread;
	/**
	 * Written by the stream thread and read by stopStream on another thread, hence volatile.
	 */
	private volatile Pointer streamRunLoop;
	/**
	 * Start of the running stream; new listeners' requested offsets are compared against it.
	 */
	private MacOSXFSEventStreamOffset streamStart;
	private volatile boolean historyDone;
	/**
	 * Held here so the callback is not collected while the stream uses it.
	 */
	private final FSEventStreamCallback callback = new FSEventStreamCallback()
	{
		@Override
		public void invoke(Pointer streamRef, Pointer clientInfo, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds)
		{
			// Three parallel native arrays with numEvents entries each: C string paths (no CFTypes
			// flag is passed at creation), 32-bit flags and 64-bit event IDs.
			int count = numEvents.intValue();
			String [] paths = eventPaths.getStringArray(0, count, "UTF-8");
			int [] flags = eventFlags.getIntArray(0, count);
			long [] ids = eventIds.getLongArray(0, count);
			for (int curEventNum = 0; curEventNum < count; curEventNum++)
				queueEvent(paths[curEventNum], flags[curEventNum], ids[curEventNum]);
		}
	};

	public MacOSXLeopardFSEventsProcessor()
	{
		super();
	}

	/**
	 * The end of the history is queued as an event for "/" so it reaches the listeners there.
	 */
	private void queueEvent(String path, int flags, long eventID)
	{
		// Taken once into a local because stop can null eventQueue concurrently; with no queue the
		// event is discarded.
		ObjectQueue<MacOSXFSEvent> queue = eventQueue;
		if (queue == null)
			return;
		MacOSXFSEvent event;
		// The dropped-events flags are checked first, so such an event becomes a dropped marker
		// even if other flags are set.
		if ((flags & (kFSEventStreamEventFlagUserDropped | kFSEventStreamEventFlagKernelDropped)) != 0)
			event = new MacOSXEventsDroppedFSEvent(0);
		else if ((flags & MacOSXLeopardFSEvent.kFSEventStreamEventFlagHistoryDone) != 0)
		{
			event = new MacOSXLeopardFSEvent(FilePath.getFilePath("/"), eventID, flags, null, false);
			historyDone = true;
		}
		else
		{
			// A trailing slash is trimmed except on "/" itself: "/Users/a/" becomes "/Users/a".
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			event = new MacOSXLeopardFSEvent(FilePath.getFilePath(path), eventID, flags, null, historyDone);
		}
		// false from putObject means the queue (capacity 10000) is full; the event is lost with
		// only a log entry.
		if (!queue.putObject(event))
			logger.error("Event queue full, dropped event for "+path);
	}

	@Override
	public synchronized void addFSEventListener(Volume volume, FilePath path, FSStreamOffset startOffset, Rule [] includeRules,
			Rule [] excludeRules, FSEventListener listener)
	{
		ListenerInfo info = new ListenerInfo();
		info.listenVolume = volume;
		if (path != null)
			info.listenPath = path.isAbsolute() ? path : volume.getRoot().getFilePath().getChild(path);
		info.includeRules = includeRules;
		info.excludeRules = excludeRules;
		info.listener = listener;
		// Any other offset type, null included, means since now.
		info.startingEventOffset = startOffset instanceof MacOSXFSEventStreamOffset ? (MacOSXFSEventStreamOffset)startOffset
				: MacOSXFSEventStreamOffset.kFSEventStreamEventIdSinceNowOffset;
		ArrayList<ListenerInfo> listeners = volumeListeners.get(volume);
		if (listeners == null)
		{
			listeners = new ArrayList<ListenerInfo>();
			volumeListeners.put(volume, listeners);
		}
		listeners.add(info);
		// A listener wanting events from before the running stream's start needs a new stream
		if (readSystemFSEvents && !info.startingEventOffset.isSinceNow()
				&& (streamStart.isSinceNow() || streamStart.compareTo(info.startingEventOffset) > 0))
			stopStream();
		// Example: a stream started at ID 500 and a listener asking for 300 gives compareTo > 0,
		// so the stream is stopped and start reopens it at 300.
		start();
	}

	@Override
	public synchronized void start()
	{
		// With no listeners nothing is started.
		if (volumeListeners.isEmpty())
			return;
		if (!readSystemFSEvents)
		{
			readSystemFSEvents = true;
			// processEventsLoop drains this queue on its own daemon thread.
			eventQueue = new ObjectQueue<MacOSXFSEvent>(10000);
			Thread processThread = new Thread("MacOSX FS events processor")
			{
				@Override
				public void run()
				{
					processEventsLoop();
				}
			};
			processThread.setDaemon(true);
			processThread.start();
		}
		if (streamThread == null)
			startStream();
	}

	@Override
	public synchronized void stop()
	{
		stopReadingSystemFSEvents();
	}

	@Override
	protected synchronized void stopReadingSystemFSEvents()
	{
		// The flag is cleared first; eventQueue is closed and nulled after the stream stops, so
		// late callbacks drop their events in queueEvent.
		readSystemFSEvents = false;
		stopStream();
		if (eventQueue != null)
			eventQueue.close();
		eventQueue = null;
	}

	/**
	 * The earliest start any listener asked for.
	 */
	private MacOSXFSEventStreamOffset earliestStart()
	{
		// Since-now counts as later than any concrete ID. Example: listeners at 800, since now and
		// 300 give 300.
		MacOSXFSEventStreamOffset earliest = MacOSXFSEventStreamOffset.kFSEventStreamEventIdSinceNowOffset;
		for (ArrayList<ListenerInfo> curListeners : volumeListeners.values())
		{
			for (ListenerInfo curInfo : curListeners)
			{
				if (!curInfo.startingEventOffset.isSinceNow() && (earliest.isSinceNow() || curInfo.startingEventOffset.compareTo(earliest) < 0))
					earliest = curInfo.startingEventOffset;
			}
		}
		return earliest;
	}

	private void startStream()
	{
		streamStart = earliestStart();
		// A since-now stream replays no history, so its events are current from the start.
		historyDone = streamStart.isSinceNow();
		final long sinceWhen = streamStart.getEventID();
		final CountDownLatch started = new CountDownLatch(1);
		streamThread = new Thread("MacOSX FS events stream")
		{
			@Override
			public void run()
			{
				try
				{
					runStream(sinceWhen, started);
				}
				finally
				{
					started.countDown();
				}
			}
		};
		streamThread.setDaemon(true);
		streamThread.start();
		try
		{
			// Waits until the stream thread has scheduled and started the stream, or failed,
			// before start returns; the finally in run releases the latch even if runStream
			// throws.
			started.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs on the stream thread until its run loop is stopped.
	 */
	private void runStream(long sinceWhen, CountDownLatch started)
	{
		NativeLibrary cf = NativeLibrary.getInstance("CoreFoundation");
		Pointer rootPath = coreFoundation.CFStringCreateWithCString(null, "/", kCFStringEncodingUTF8);
		// A one-element CFArray holding "/", with the standard CFType callbacks so the array
		// retains the string.
		Pointer paths = coreFoundation.CFArrayCreate(null, new Pointer[]{rootPath}, new NativeLong(1), cf.getGlobalVariableAddress("kCFTypeArrayCallBacks"));
		Pointer stream = coreServices.FSEventStreamCreate(null, callback, null, paths, sinceWhen, kLatency, kFSEventStreamCreateFlagNoDefer);
		streamRunLoop = coreFoundation.CFRunLoopGetCurrent();
		// kCFRunLoopDefaultMode is a global CFStringRef variable; its address is dereferenced to
		// pass the string itself.
		coreServices.FSEventStreamScheduleWithRunLoop(stream, streamRunLoop, cf.getGlobalVariableAddress("kCFRunLoopDefaultMode").getPointer(0));
		boolean running = coreServices.FSEventStreamStart(stream) != 0;
		// Released before blocking so the caller waiting in startStream can go on.
		started.countDown();
		if (running)
			coreFoundation.CFRunLoopRun();
		else
			logger.error("Could not start the FSEvents stream");
		// Once the run loop returns, the stream is stopped, invalidated and released in that order
		// on the thread that scheduled it.
		coreServices.FSEventStreamStop(stream);
		coreServices.FSEventStreamInvalidate(stream);
		coreServices.FSEventStreamRelease(stream);
	}

	private void stopStream()
	{
		if (streamThread == null)
			return;
		// A stop that comes before the run loop runs is lost, so it is repeated until the thread ends
		try
		{
			// At most 20 tries of 250 ms each, about 5 seconds in all; a thread still alive after
			// that is let go.
			for (int tries = 0; tries < 20 && streamThread.isAlive(); tries++)
			{
				if (streamRunLoop != null)
					coreFoundation.CFRunLoopStop(streamRunLoop);
				streamThread.join(250);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Cleared even if the thread has not ended, so a later start creates a new stream thread.
		streamThread = null;
		streamRunLoop = null;
	}
}
