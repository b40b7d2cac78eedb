/*
 * Holds the burn settings and the list of attached burners, and tracks one selected device for the
 * setup dialog. Device appear and disappear events from DiscBurning update the list under the
 * object lock and fire kNumDevicesPropertyName. Selection changes and the selected device's status
 * events fire kSelectedDeviceMediaLoaded and rebuild the speed list. Reserving, releasing,
 * ejecting and tray moves each start a new thread and return at once. getBurnProperties packs the
 * selected device ID, the two flags and the chosen speed into a BurnSetupProperties.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceAppeared;
import com.qualatia.util.discburning.BurnDeviceDisappeared;
import com.qualatia.util.discburning.BurnDeviceEvent;
import com.qualatia.util.discburning.BurnDeviceEventListener;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnDeviceStatusChanged;
import com.qualatia.util.discburning.BurnDeviceStatusChangedListener;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;

import java.util.ArrayList;

public class BurnSetupModel extends IndelibleChangeModel implements BurnDeviceEventListener, BurnDeviceStatusChangedListener
{
	private DiscBurning discBurning;
	private ArrayList<BurnDevice> devices = new ArrayList<BurnDevice>();
	/**
	 * Index into devices; removals do not adjust it, so readers compare it with the list size
	 * before using it.
	 */
	private int selectedDeviceNum;
	private boolean verifyBurn;
	private boolean ejectAfterBurn;
	/**
	 * Speed passed to BurnSetupProperties, taken from burnSpeeds at the selected speed index; it
	 * is 0.0 for the lone Maximum possible entry when no device is selected.
	 */
	private double burnSpeed;
	/**
	 * Labels for the speed selector; null until setupSpeedMultiples first runs, which needs a
	 * successful selection or a status event.
	 */
	private String [] speedMultiples;
	/**
	 * Speeds matched to speedMultiples by index; the two arrays may differ in length, which
	 * setSelectedSpeedMultipleIndex allows for.
	 */
	private double [] burnSpeeds;
	private int selectedSpeedMultipleIndex;
	private String executingBackupName;
	private String newVolumeName;
	private int copyNum;

	public static final String kNumDevicesPropertyName = "numDevices";
	public static final String kSelectedDeviceMediaLoaded = "mediaLoaded";
	public static final String kSelectedDeviceMediaType = "mediaType";
	public static final String kSpeedMultiples = "speedMultiples";
	public static final String kSelectedSpeedMultiple = "selectedSpeedMultiple";
	
	/**
	 * With no devices yet, setSelectedDeviceNum returns early, so construction only sets the two
	 * flags.
	 */
	public BurnSetupModel()
	{
		resetToDefaults();
    }
	
	/**
	 * Verify and eject-after-burn default to on; reselecting device 0 also restarts its
	 * reservation and refreshes media state and speeds.
	 */
	public void resetToDefaults()
	{
		setSelectedDeviceNum(0);
		verifyBurn = true;
		ejectAfterBurn = true;
	}
	
	/**
	 * Registers for device events before reading the current devices, then rebuilds the list. Each
	 * added device fires its own count change, and the final event makes listeners read the
	 * initial media state.
	 */
	public void setDiscBurning(DiscBurning discBurning)
	{
		this.discBurning = discBurning;
		discBurning.addBurnDeviceEventListener(this);
		devices.clear();
		BurnDevice [] devicesToAdd = this.discBurning.getBurningDevices();
		for (int curDeviceNum = 0; curDeviceNum < devicesToAdd.length; curDeviceNum++)
		{
			addDevice(devicesToAdd[curDeviceNum]);
		}
		// Trigger a call to the controller receive initial media states, etc
		firePropertyChange(kSelectedDeviceMediaLoaded, false, true);
	}
	
	/**
	 * Devices already present by equals are skipped without an event. The count event fires after
	 * the lock is released; example: adding a second device fires 1 to 2.
	 */
	protected void addDevice(BurnDevice addDevice)
	{
		boolean added = false;
		int oldNumDevices;
		synchronized(this)
		{
			oldNumDevices = devices.size();
			if (!devices.contains(addDevice))
			{
				devices.add(addDevice);
				added = true;
			}
		}
		if (added)
			firePropertyChange(this, kNumDevicesPropertyName, oldNumDevices, devices.size());
	}
	
	/**
	 * Removes only the first device whose ID equals the given one; an unknown ID fires nothing.
	 * selectedDeviceNum is left as is, so it may now point past the end or at a different device.
	 */
	protected void removeDevice(BurnDeviceID disappearedDeviceID) 
	{
		boolean removed = false;
		int oldNumDevices;
		synchronized(this)
		{
			oldNumDevices = devices.size();
			for (int curDeviceNum = 0; curDeviceNum < devices.size(); curDeviceNum++)
				if (devices.get(curDeviceNum).getID().equals(disappearedDeviceID))
				{
					devices.remove(curDeviceNum);
					removed = true;
					break;
				}
		}
		if (removed)
			firePropertyChange(this, kNumDevicesPropertyName, oldNumDevices, devices.size());
	}

	/**
	 * Returns a new array copied under the same lock that guards adding and removing.
	 */
	public synchronized BurnDevice [] getBurnDevices()
	{
		BurnDevice [] returnDevices = new BurnDevice[devices.size()];
		returnDevices = devices.toArray(returnDevices);
		return returnDevices;
	}

	/**
	 * An appeared device is looked up through DiscBurning and ignored if the lookup returns null;
	 * a disappeared one is matched by ID only.
	 */
	public void burnDeviceEvent(BurnDeviceEvent firedEvent)
	{
		if (firedEvent instanceof BurnDeviceAppeared)
		{
			BurnDeviceAppeared appearedEvent = (BurnDeviceAppeared)firedEvent;
			BurnDeviceID appearedID = appearedEvent.getDeviceID();
			BurnDevice appearedDevice = discBurning.getBurnDeviceForID(appearedID);
			if (appearedDevice != null)
				addDevice(appearedDevice);
		}
		if (firedEvent instanceof BurnDeviceDisappeared)
		{
			BurnDeviceDisappeared disappearedEvent = (BurnDeviceDisappeared)firedEvent;
			BurnDeviceID disappearedID = disappearedEvent.getDeviceID();
			removeDevice(disappearedID);
		}
		
	}
	
	public double getBurnSpeed() 
	{
		return burnSpeed;
	}

	public void setBurnSpeed(float burnSpeed)
	{
		this.burnSpeed = burnSpeed;
	}

	public int getSelectedDeviceNum() 
	{
		return selectedDeviceNum;
	}

	/**
	 * Indexes at or above the size are ignored, and a negative index fails in devices.get. The
	 * status listener always comes off the old device and goes on the new one, so reselecting the
	 * same index does not register it twice. Only a real change releases the old device, while the
	 * new one is always reserved. Example: going from 0 to 1 releases device 0, reserves device 1,
	 * fires kSelectedDeviceMediaLoaded and rebuilds the speed list.
	 */
	public void setSelectedDeviceNum(int selectedDeviceNum)
	{
		if (selectedDeviceNum >= devices.size())
			return;
		BurnDevice oldSelectedDevice = null;
		if (this.selectedDeviceNum < devices.size())
			oldSelectedDevice = devices.get(this.selectedDeviceNum);
		if (oldSelectedDevice != null)
		{
			oldSelectedDevice.removeStatusChangedListener(this);
			if (this.selectedDeviceNum != selectedDeviceNum)
			{
				Thread releaseThread = new Thread(new ReleaseDeviceRunnable(oldSelectedDevice), "ReleaseThread");
				releaseThread.start();
			}
		}
		this.selectedDeviceNum = selectedDeviceNum;
		BurnDevice newSelectedDevice = devices.get(selectedDeviceNum);
		Thread reserveThread = new Thread(new ReserveDeviceRunnable(newSelectedDevice), "ReserveThread");
		reserveThread.start();
		newSelectedDevice.addStatusChangedListener(this);
		// Trigger a call to the controller receive initial media states, etc
		firePropertyChange(kSelectedDeviceMediaLoaded, false, true);
		setupSpeedMultiples();
	}

	public BurnDevice getSelectedDevice()
	{
		if (selectedDeviceNum < devices.size())
			return devices.get(selectedDeviceNum);
		return null;
	}

	public boolean isEjectAfterBurn()
	{
		return ejectAfterBurn;
	}

	public void setEjectAfterBurn(boolean ejectAfterBurn)
	{
		this.ejectAfterBurn = ejectAfterBurn;
	}

	public boolean isVerifyBurn()
	{
		return verifyBurn;
	}

	public void setVerifyBurn(boolean verifyBurn)
	{
		this.verifyBurn = verifyBurn;
	}
	
	/**
	 * Needs a selected device; the speed is whatever the last accepted speed selection set.
	 */
	public BurnSetupProperties getBurnProperties()
	{
		BurnSetupProperties returnProperties = new BurnSetupProperties();
		returnProperties.setBurnDeviceID(getSelectedDevice().getID());
		returnProperties.setEjectAfterBurn(ejectAfterBurn);
		returnProperties.setVerifyBurn(verifyBurn);
		returnProperties.setBurnSpeedMax(burnSpeed);
		return returnProperties;
	}
	public BurnState deviceState()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.getBurnState();
		return null;
	}
	
	/**
	 * Heard only from the selected device, because setSelectedDeviceNum moves this listener;
	 * refreshes the media display and the speed list.
	 */
	public void burnDeviceStatusChanged(BurnDeviceStatusChanged event) 
	{
		// Trigger a call to the controller receive initial media states, etc
		firePropertyChange(kSelectedDeviceMediaLoaded, false, true);
		setupSpeedMultiples();
	}
	
	public MediaState getMediaState() 
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.getMediaState();
		return null;
	}

	public MediaType getMediaType() 
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.getMediaType();
		return null;
	}
	
	public MediaStatus getMediaStatus() 
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.getMediaStatus();
		return null;
	}

	
	/**
	 * Like the tray methods below, starts the drive operation on its own thread and returns before
	 * the drive acts; does nothing without a selected device.
	 */
	public void eject()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
		{
			Thread ejectThread = new Thread(new EjectRunnable(selectedDevice), "EjectThread");
			ejectThread.start();
		}
	}
	
	/**
	 * Builds labels from the selected device's integer multiples. With no device or no multiples
	 * it falls back to the single Maximum possible label. burnSpeeds is replaced every time: {0.0}
	 * with no device, otherwise the device's speeds. Only a changed label list fires
	 * kSpeedMultiples and selects the last entry. Example: multiples {4, 8, 16} give 4x, 8x, 16x
	 * and select index 2.
	 */
	void setupSpeedMultiples()
	{
		String [] newSpeedMultiples = {Internationalization.__("Maximum possible")};
		burnSpeeds = new double[]{0.0};
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
		{
			int [] intMultiples = selectedDevice.getAvailableSpeedMultiples();
			burnSpeeds = selectedDevice.getAvailableSpeeds();
			if (intMultiples != null && intMultiples.length > 0)
			{
				newSpeedMultiples = new String[intMultiples.length];
				for (int curMultipleNum = 0; curMultipleNum < intMultiples.length; curMultipleNum++)
				{
					newSpeedMultiples[curMultipleNum] = intMultiples[curMultipleNum]+"x";
				}
			}
		}
		boolean changed = false;
		// Compared entry by entry, so an equal list keeps the current selection.
		if (speedMultiples == null || speedMultiples.length != newSpeedMultiples.length)
			changed = true;
		else
		{
			for (int curSpeedMultiple = 0; curSpeedMultiple < speedMultiples.length; curSpeedMultiple++)
				if (!speedMultiples[curSpeedMultiple].equals(newSpeedMultiples[curSpeedMultiple]))
					changed = true;
		}
		if (changed)
		{
			speedMultiples = newSpeedMultiples;
			firePropertyChange(kSpeedMultiples, false, true);
			setSelectedSpeedMultipleIndex(this, speedMultiples.length-1);
		}
	}

	public String[] getAvailableSpeedMultiples()
	{
		return speedMultiples;
	}

	public int getSelectedSpeedMultipleIndex()
	{
		return selectedSpeedMultipleIndex;
	}

	/**
	 * Indexes outside speedMultiples throw IllegalArgumentException. burnSpeed changes only when
	 * burnSpeeds has that index and otherwise keeps its old value. The event always carries -1 as
	 * its old value rather than the previous index.
	 */
	public void setSelectedSpeedMultipleIndex(Object source, int selectedSpeedMultipleIndex) 
	{
		int oldSelectedSpeedMultipleIndex = selectedSpeedMultipleIndex;
		if (selectedSpeedMultipleIndex >= 0 && selectedSpeedMultipleIndex < speedMultiples.length)
		{
			this.selectedSpeedMultipleIndex = selectedSpeedMultipleIndex;
			if (burnSpeeds.length > selectedSpeedMultipleIndex)
				burnSpeed = burnSpeeds[selectedSpeedMultipleIndex];
			firePropertyChange(source, kSelectedSpeedMultiple, -1, selectedSpeedMultipleIndex);
		}
		else
			throw new IllegalArgumentException("Selected speed multiple index is out of range");
	}
	
	/**
	 * With no selected device, the tray reads as closed and unable to open.
	 */
	public boolean canTrayOpen()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.canTrayOpen();
		return false;
	}
	
	public boolean isTrayOpen()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
			return selectedDevice.isTrayOpen();
		return false;
	}
	
	public void closeTray()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
		{
			Thread closeThread = new Thread(new CloseRunnable(selectedDevice), "CloseThread");
			closeThread.start();
		}
	}
	
	public void openTray()
	{
		BurnDevice selectedDevice = getSelectedDevice();
		if (selectedDevice != null)
		{
			Thread openThread = new Thread(new OpenRunnable(selectedDevice), "OpenThread");
			openThread.start();
		}
	}
	
	/**
	 * Unlike releaseDevice, also stops listening to the device's status, so no further media
	 * events come from it.
	 */
	public void releaseAll()
	{
		BurnDevice oldSelectedDevice = null;
		if (selectedDeviceNum < devices.size())
			oldSelectedDevice = devices.get(selectedDeviceNum);
		if (oldSelectedDevice != null)
		{
			oldSelectedDevice.removeStatusChangedListener(this);
			Thread releaseThread = new Thread(new ReleaseDeviceRunnable(oldSelectedDevice), "ReleaseThread");
			releaseThread.start();
		}		
	}
	
	/**
	 * Keeps the status listener, so media changes still reach the controller after the release.
	 */
	public void releaseDevice()
	{
		BurnDevice oldSelectedDevice = null;
		if (selectedDeviceNum < devices.size())
			oldSelectedDevice = devices.get(selectedDeviceNum);
		if (oldSelectedDevice != null)
		{
			Thread releaseThread = new Thread(new ReleaseDeviceRunnable(oldSelectedDevice), "ReleaseThread");
			releaseThread.start();
		}		
	}
	
	/**
	 * Used to restore a reservation dropped by releaseDevice; does nothing when the selection is
	 * out of range.
	 */
	public void reserveDevice()
	{
		if (selectedDeviceNum < devices.size())
		{
			BurnDevice deviceToReserve = devices.get(selectedDeviceNum);
			if (deviceToReserve != null)
			{
				Thread reserveThread = new Thread(new ReserveDeviceRunnable(deviceToReserve));
				reserveThread.start();
			}
		}
	}

	public String getExecutingBackupName()
	{
		return executingBackupName;
	}

	public void setExecutingBackupName(String executingBackupName)
	{
		this.executingBackupName = executingBackupName;
	}
	
	public String getNewVolumeName() 
	{
		return newVolumeName;
	}

	public void setNewVolumeName(String newVolumeName)
	{
		this.newVolumeName = newVolumeName;
	}
	
	public void setCopyNum(int copyNum)
	{
		this.copyNum = copyNum;
	}
	
	public int getCopyNum()
	{
		return copyNum;
	}
}
