/*
 * Mirrors in this process the burners that another process exports as a RemoteDiscBurning. The
 * constructor refreshes once, then starts a daemon Poller that calls refresh every
 * kPollIntervalMillis. refresh compares the fetched BurnDeviceInfo array with the devices map
 * while holding that map's lock, and sends appeared, disappeared and status-changed events only
 * after the lock is released. Each RemoteBurnDevice answers getters from its latest info and
 * forwards actions to remoteDiscBurning by device ID. The Poller holds the proxy only weakly, so
 * dropping every reference to the proxy also ends polling.
 */
package com.qualatia.util.discburning.remote;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.EventDeliverySupport;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceAppeared;
import com.qualatia.util.discburning.BurnDeviceDisappeared;
import com.qualatia.util.discburning.BurnDeviceEventAdapter;
import com.qualatia.util.discburning.BurnDeviceEventListener;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnDeviceStatusChanged;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnProgressIndicator;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.BurnVolume;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * The DiscBurning of another process, seen through a RemoteDiscBurning. The device list is
 * refreshed every kPollIntervalMillis on a daemon thread; devices coming and going are sent as
 * BurnDeviceAppeared/Disappeared, and a device whose state changed sends BurnDeviceStatusChanged.
 * Polling ends with close(), when the remote side goes away, or once this proxy is no longer
 * referenced. Devices can be chosen and reserved from here, but burning is done by the process
 * that owns the burner.
 */
public class DiscBurningRemoteProxy implements DiscBurning
{
	/**
	 * Sleep between polls, in milliseconds; the first poll comes one interval after the
	 * constructor's own refresh.
	 */
	public static final long kPollIntervalMillis = 1000;

	private final RemoteDiscBurning remoteDiscBurning;
	private final CheckCorrectDispatchThread checker;
	/**
	 * Keyed by device ID, with insertion order, so getBurningDevices lists devices in the order
	 * they first appeared. The poller thread and callers both use it, always while synchronized on
	 * the map itself.
	 */
	private final LinkedHashMap<BurnDeviceID, RemoteBurnDevice> devices = new LinkedHashMap<BurnDeviceID, RemoteBurnDevice>();
	private final EventDeliverySupport deliverySupport;
	/**
	 * Volatile because close() is called on one thread and read by the poller thread.
	 */
	private volatile boolean closed;
	private final Logger logger = Logger.getLogger(getClass());

	public DiscBurningRemoteProxy(RemoteDiscBurning remoteDiscBurning, CheckCorrectDispatchThread checker) throws RemoteException
	{
		this.remoteDiscBurning = remoteDiscBurning;
		this.checker = checker;
		deliverySupport = new EventDeliverySupport(checker);
		// The first refresh runs before the poller starts, so devices are listed as soon as
		// construction returns. A RemoteException here leaves the constructor and no thread is
		// started. No listener can be registered yet, so the appeared events sent here reach no
		// one.
		refresh();
		Thread pollThread = new Thread(new Poller(this), "DiscBurningRemoteProxy poller");
		// A daemon thread does not keep the JVM alive.
		pollThread.setDaemon(true);
		pollThread.start();
	}

	/**
	 * Static, so the thread holds no hidden reference to the proxy. An inner class would keep the
	 * proxy reachable forever and make the weak reference pointless.
	 */
	private static class Poller implements Runnable
	{
		private final WeakReference<DiscBurningRemoteProxy> proxyRef;

		Poller(DiscBurningRemoteProxy proxy)
		{
			proxyRef = new WeakReference<DiscBurningRemoteProxy>(proxy);
		}

		public void run()
		{
			while (true)
			{
				try
				{
					Thread.sleep(kPollIntervalMillis);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends polling for good.
					return;
				}
				if (!pollOnce())
					return;
			}
		}

		/**
		 * Keeps the proxy reachable only for the length of one refresh.
		 */
		private boolean pollOnce()
		{
			// A strong reference exists only for the length of this call. Between polls the proxy
			// can be collected, and then get() returns null.
			DiscBurningRemoteProxy proxy = proxyRef.get();
			if (proxy == null || proxy.closed)
				return false;
			try
			{
				proxy.refresh();
				return true;
			}
			catch (RemoteException e)
			{
				// Any RemoteException stops polling for good; nothing retries.
				proxy.logger.debug("Remote disc burning gone, polling stopped", e);
				return false;
			}
		}
	}

	/**
	 * Fetches the remote devices and brings the local list up to date, sending the events for each
	 * difference after the list has changed.
	 */
	void refresh() throws RemoteException
	{
		// The remote call is made before the lock is taken, so a slow remote side does not block
		// getBurningDevices or getBurnDeviceForID.
		BurnDeviceInfo[] infos = remoteDiscBurning.getBurnDeviceInfo();
		ArrayList<RemoteBurnDevice> appeared = new ArrayList<RemoteBurnDevice>();
		ArrayList<RemoteBurnDevice> disappeared = new ArrayList<RemoteBurnDevice>();
		ArrayList<RemoteBurnDevice> changed = new ArrayList<RemoteBurnDevice>();
		synchronized (devices)
		{
			HashSet<BurnDeviceID> present = new HashSet<BurnDeviceID>();
			for (BurnDeviceInfo curInfo : infos)
			{
				present.add(curInfo.id);
				// A known ID keeps its RemoteBurnDevice object, so references held by callers stay
				// valid; only its info is swapped.
				RemoteBurnDevice curDevice = devices.get(curInfo.id);
				if (curDevice == null)
				{
					curDevice = new RemoteBurnDevice(curInfo);
					devices.put(curInfo.id, curDevice);
					appeared.add(curDevice);
				}
				else if (curDevice.setInfo(curInfo))
				{
					changed.add(curDevice);
				}
			}
			// Iterates over a copy, because removing from the map while iterating its values view
			// would throw ConcurrentModificationException.
			for (RemoteBurnDevice curDevice : new ArrayList<RemoteBurnDevice>(devices.values()))
			{
				if (!present.contains(curDevice.getID()))
				{
					devices.remove(curDevice.getID());
					disappeared.add(curDevice);
				}
			}
		}
		// Example: the map holds A and B, and the fetch returns B and C. A is removed and C added
		// under the lock, and then Disappeared(A) is sent, then Appeared(C), then StatusChanged(B)
		// if B's status differs.
		for (RemoteBurnDevice curDevice : disappeared)
			deliverySupport.sendEventNoError(new BurnDeviceDisappeared(this, curDevice));
		for (RemoteBurnDevice curDevice : appeared)
			deliverySupport.sendEventNoError(new BurnDeviceAppeared(this, curDevice));
		for (RemoteBurnDevice curDevice : changed)
			curDevice.sendStatusChanged();
	}

	public BurnDevice[] getBurningDevices()
	{
		synchronized (devices)
		{
			// Returns a snapshot; later refreshes do not change the array returned.
			return devices.values().toArray(new BurnDevice[devices.size()]);
		}
	}

	public BurnDevice getBurnDeviceForID(BurnDeviceID deviceID)
	{
		synchronized (devices)
		{
			// Null for an ID never seen, or for a device removed by the last refresh.
			return devices.get(deviceID);
		}
	}

	public void addBurnDeviceEventListener(BurnDeviceEventListener addListener)
	{
		// Only the appeared and disappeared event types are registered here, one adapter for each.
		deliverySupport.addEventHandler(BurnDeviceAppeared.class, new BurnDeviceEventAdapter(addListener));
		deliverySupport.addEventHandler(BurnDeviceDisappeared.class, new BurnDeviceEventAdapter(addListener));
	}

	public void removeBurnDeviceEventListener(BurnDeviceEventListener removeListener)
	{
		deliverySupport.removeEventHandler(BurnDeviceAppeared.class, new BurnDeviceEventAdapter(removeListener));
		deliverySupport.removeEventHandler(BurnDeviceDisappeared.class, new BurnDeviceEventAdapter(removeListener));
	}

	public BurnVolume createRecordableVolume(String volumeName, PauserControlleeIF pauser) throws IOException
	{
		// Both burning entry points always throw here.
		throw new IOException("Volumes can only be created by the process that owns the burner");
	}

	public void burnVolume(BurnDevice burnDevice, BurnVolume volumeToBurn, BurnSetupProperties burnProperties,
			BurnProgressIndicator burnProgress, PauserControlleeIF pauser) throws BurnFailedException
	{
		throw new BurnFailedException("Burning can only be done by the process that owns the burner");
	}

	/**
	 * Stops polling. The remote burner itself stays open; its owner closes it.
	 */
	public void close()
	{
		// Sets the flag only. The poller sees it on its next wake-up, up to kPollIntervalMillis
		// later, and a refresh already running finishes first.
		closed = true;
	}

	/**
	 * A remote device: state comes from the latest BurnDeviceInfo, actions go to the remote side.
	 */
	class RemoteBurnDevice extends BurnDevice
	{
		/**
		 * Replaced by the poller thread and read by getters on any thread. Each getter reads one
		 * snapshot.
		 */
		private volatile BurnDeviceInfo info;

		RemoteBurnDevice(BurnDeviceInfo info)
		{
			// Name and ID come from the first info and stay fixed; later infos update only the
			// state fields.
			super(info.name, info.id, checker);
			this.info = info;
		}

		/**
		 * Returns true when the state listeners see has changed.
		 */
		boolean setInfo(BurnDeviceInfo newInfo)
		{
			// Info is replaced even when statusDiffers reports no change, so fields it does not
			// compare still stay current.
			BurnDeviceInfo oldInfo = info;
			info = newInfo;
			return oldInfo.statusDiffers(newInfo);
		}

		void sendStatusChanged()
		{
			deliverySupport.sendEventNoError(new BurnDeviceStatusChanged(DiscBurningRemoteProxy.this, this, null));
		}

		public BurnState getBurnState()
		{
			return info.burnState;
		}

		public MediaState getMediaState()
		{
			return info.mediaState;
		}

		public MediaStatus getMediaStatus()
		{
			return info.mediaStatus;
		}

		public MediaType getMediaType()
		{
			return info.mediaType;
		}

		public MediaType[] getSupportedMedia()
		{
			// A clone, so callers cannot alter the array shared with info.
			return info.supportedMedia.clone();
		}

		public long getAvailableSpace()
		{
			return info.availableSpace;
		}

		public double[] getAvailableSpeeds()
		{
			return info.availableSpeeds.clone();
		}

		public boolean canTrayOpen()
		{
			return info.canTrayOpen;
		}

		public boolean isTrayOpen()
		{
			return info.trayOpen;
		}

		public boolean isAccessExclusive()
		{
			return info.accessExclusive;
		}

		public boolean isMediaReserved()
		{
			return info.mediaReserved;
		}

		public void openTray() throws IOException
		{
			// Actions go straight to the remote side. Getters show the result only after the next
			// refresh, up to one poll interval later.
			remoteDiscBurning.openTray(getID());
		}

		public void closeTray() throws IOException
		{
			remoteDiscBurning.closeTray(getID());
		}

		public void ejectMedia() throws IOException
		{
			remoteDiscBurning.ejectMedia(getID());
		}

		public boolean acquireExclusiveAccess() throws IOException
		{
			return remoteDiscBurning.acquireExclusiveAccess(getID());
		}

		public void releaseExclusiveAccess() throws IOException
		{
			remoteDiscBurning.releaseExclusiveAccess(getID());
		}

		public void askForMediaReservation() throws IOException
		{
			remoteDiscBurning.askForMediaReservation(getID());
		}

		public void releaseMediaReservation() throws IOException
		{
			remoteDiscBurning.releaseMediaReservation(getID());
		}
	}
}
