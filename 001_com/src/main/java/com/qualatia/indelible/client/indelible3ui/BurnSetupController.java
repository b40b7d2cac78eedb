/*
 * Runs a burn-setup dialog by pushing BurnSetupModel state into a BurnSetupViewIF and turning the
 * view's button and selector actions into model calls. setModel registers four property listeners
 * on the model and queues init on the UI thread. When the model fires, those listeners re-run
 * mediaLoadedStateChanged, refresh the speed list or selection, or rebuild the device list.
 * mediaLoadedStateChanged maps the selected device's media state, type and status to status text,
 * the eject-button label, and whether the burn, eject and speed controls are enabled. disconnect
 * removes the same four listeners and drops the view, so it belongs after setModel.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.IgnoreSourcePropertyChangeAdapter;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;
import com.qualatia.util.logging.DebugLogMessage;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

public class BurnSetupController {
	private BurnSetupViewIF 	view;
	private BurnSetupModel		model;
	private Logger				logger;
	
	/**
	 * Flipped by showAdvancedOptionsPressed and applied to the view by the constructor and by
	 * init; starts collapsed.
	 */
	private boolean showAdvancedOptions = false;
	/**
	 * Set when the controller released the device because the disc must be erased first; the next
	 * present-state pass with appendable media reserves the device again and clears it.
	 */
	private boolean wasReleased = false;
	private IgnoreSourcePropertyChangeAdapter selectedDeviceMediaLoadedListener;
	private IgnoreSourcePropertyChangeAdapter speedMultiplesListener;
	private IgnoreSourcePropertyChangeAdapter selectedSpeedMultipleListener;
	private IgnoreSourcePropertyChangeAdapter numDevicesListener;
	
	/**
	 * Puts the view in an empty starting state before any model exists; init fills in real values
	 * once setModel runs.
	 */
	public BurnSetupController(BurnSetupViewIF inView)
	{
		view = inView;
		logger = Logger.getLogger(getClass());
		view.showAdvancedOptions(showAdvancedOptions);
		view.setExecutingBackupNameText("");
		view.setNewVolumeNameText("");
	}
	
	/**
	 * Must run before any handler that touches the model. The media and speed listeners are
	 * registered before init is queued, but the device-count listener is registered only after
	 * that.
	 */
	public void setModel(BurnSetupModel inModel)
	{
		model = inModel;
		selectedDeviceMediaLoadedListener = new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			public void handlePropertyChange(PropertyChangeEvent evt) 
			{
				mediaLoadedStateChanged();
			}
		};
		model.addPropertyChangeListener(BurnSetupModel.kSelectedDeviceMediaLoaded, selectedDeviceMediaLoadedListener);
		
		speedMultiplesListener = new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			public void handlePropertyChange(PropertyChangeEvent evt) 
			{
				speedMultiplesChanged();
			}
		};
		model.addPropertyChangeListener(BurnSetupModel.kSpeedMultiples, speedMultiplesListener);
		
		selectedSpeedMultipleListener = new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt) 
			{
				selectedSpeedChanged();				
			}
			
		};
		model.addPropertyChangeListener(BurnSetupModel.kSelectedSpeedMultiple, selectedSpeedMultipleListener);
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			public void runTrapped() 
			{
				init();
			}
		});
		numDevicesListener = new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt) 
			{
				reloadBurnDevices();			
			}
		};
		model.addPropertyChangeListener(BurnSetupModel.kNumDevicesPropertyName, numDevicesListener);
	}
	
	/**
	 * Rebuilds the device list after the model's device count changes. Unlike init, it also
	 * selects device 0 in the model, which reserves it and refreshes media state and speeds. With
	 * no devices it asks for a burner and disables Burn. Example: devices named A and B give the
	 * view [A, B] with A selected.
	 */
	protected void reloadBurnDevices() 
	{
		BurnDevice [] devices = model.getBurnDevices();
		String [] burnDeviceNames = new String[devices.length];
		for (int curDeviceNum = 0; curDeviceNum < devices.length; curDeviceNum++)
			burnDeviceNames[curDeviceNum] = devices[curDeviceNum].getName();
		
		view.setBurnDevices(burnDeviceNames);
		if (burnDeviceNames.length > 0)
		{
			view.setSelectedBurnDevice(burnDeviceNames[0]);
			view.showNoBurnDevicesAvailable(false);
			model.setSelectedDeviceNum(0);
		}
		else
		{
			view.showNoBurnDevicesAvailable(true);
			view.setStatusText(Internationalization.__("Please attach a CD/DVD burner"));
			view.enableBurnButton(false);
		}
	}

	/**
	 * Recomputes the controls from the selected device's media state; it runs on each
	 * kSelectedDeviceMediaLoaded event and from init. A null state means there is no selected
	 * device, so the message depends only on whether any burner exists.
	 */
	protected void mediaLoadedStateChanged()
	{
		logger.debug(new DebugLogMessage(""));
		MediaState mediaState = model.getMediaState();
		if (mediaState == null)
		{
			logger.debug(new DebugLogMessage(""));	
			if (model.getBurnDevices().length > 0)
				view.setStatusText(Internationalization.__("Waiting for a disc to be inserted"));
			else
				view.setStatusText(Internationalization.__("Please attach a CD/DVD burner"));
			view.setEjectButtonText(Internationalization.__("Eject"));
			view.enableEjectButton(false);
			view.enableBurnButton(false);
			return;
		}
		logger.debug(new DebugLogMessage(mediaState.toString()));	
		// The state checks are separate ifs, each setting its own group of controls; a state that
		// matches none leaves the view as it was.
		if (mediaState.equals(MediaState.kDeviceInUseState))
		{
			
			view.setStatusText(Internationalization.__("Device is in use by another application"));
			if (model.isTrayOpen())
				view.setEjectButtonText(Internationalization.__("Close"));
			else
				view.setEjectButtonText(Internationalization.__("Open"));
			view.enableEjectButton(false);
			view.enableBurnButton(false);
			view.enableSpeedSelector(false);
		}
		if (mediaState.equals(MediaState.kEmptyState))
		{
			view.setStatusText(Internationalization.__("Waiting for a disc to be inserted"));
			// With no disc, the button toggles the tray when the drive supports it; this matches
			// ejectPressed, which opens or closes the tray in the empty state.
			if (model.canTrayOpen())
			{
				view.enableEjectButton(true);
				if (model.isTrayOpen())
					view.setEjectButtonText(Internationalization.__("Close"));
				else
					view.setEjectButtonText(Internationalization.__("Open"));
			}
			else
			{
				view.setEjectButtonText(Internationalization.__("Eject"));
				view.enableEjectButton(false);
			}
			view.enableBurnButton(false);
			view.enableSpeedSelector(false);
		}
		if (mediaState.equals(MediaState.kTransitioningState))
		{
			view.setStatusText(Internationalization.__("Waiting for the drive."));
			view.setEjectButtonText(Internationalization.__("Eject"));
			view.enableBurnButton(false);
			view.enableEjectButton(false);
			view.enableSpeedSelector(false);
		}
		if (mediaState.equals(MediaState.kPresentState))
		{
			view.setEjectButtonText(Internationalization.__("Eject"));
			view.enableEjectButton(true);
			// Figure out what's in the drive!
			MediaType mediaType = model.getMediaType();
			MediaStatus mediaStatus = model.getMediaStatus();
			// Restores a reservation dropped for an erase-only disc once the disc is appendable;
			// the flag limits this to one reserve per release.
			if (wasReleased && mediaStatus.isAppendable())
			{
				model.reserveDevice();
				wasReleased = false;
			}
			view.enableSpeedSelector(true);
			logger.debug(new DebugLogMessage("" + mediaType));
			// Read-only media types or a not-writable status rule the disc out before its erasable
			// and appendable flags are looked at.
			if (mediaType.equals(MediaType.kMediaTypeCDROM) || mediaType.equals(MediaType.kMediaTypeDVDROM) || mediaStatus.isNotWritable() )
			{
				logger.debug(new DebugLogMessage(""));	
				view.setStatusText(Internationalization.__("The disc cannot be used for burning. Please insert a different disc."));
				view.enableBurnButton(false);
				
			}
			else
			{
				// Neither flag set means the disc is unusable. Erasable but not appendable means
				// it must be erased first, so the device is released. Appendable, with or without
				// erasable, means ready. Example: a disc that is erasable but not appendable shows
				// the erase message and disables Burn.
				if ((mediaStatus.isErasable() || mediaStatus.isAppendable()) == false)
				{
					logger.debug(new DebugLogMessage(""));
					view.setStatusText(Internationalization.__("The disc cannot be used for burning. Please insert a different disc."));
					view.enableBurnButton(false);
				}
				else if (mediaStatus.isAppendable() == false && mediaStatus.isErasable() == true)
				{
					view.setStatusText(Internationalization.__("This disc needs to be erased before it can be used"));
					// Recorded in wasReleased so the reserve step above restores the reservation
					// later.
					model.releaseDevice();
					wasReleased = true;
					view.enableBurnButton(false);
				}
				else
				{
					logger.debug(new DebugLogMessage(""));
					view.setStatusText(Internationalization.__("Ready to burn."));
					view.enableBurnButton(true);
				}
			}
		}
	}
	
	public void verifyPressed()
	{
		model.setVerifyBurn(view.getVerifyButtonSelected());
	}

	public void selectedSpeedChanged()
	{
		view.setSelectedSpeedMultipleIndex(model.getSelectedSpeedMultipleIndex());
	}
	
	public void speedSelected()
	{
		// Passes the controller as the event source. The model throws IllegalArgumentException if
		// the view reports an index outside its speed list.
		model.setSelectedSpeedMultipleIndex(this, view.getSelectedSpeedMultipleIndex());
	}
	
	public void showAdvancedOptionsPressed()
	{
		showAdvancedOptions = !showAdvancedOptions;
		view.showAdvancedOptions(showAdvancedOptions);
	}
	
	/**
	 * Only the empty state toggles the tray. Any other non-null state, including in-use or
	 * transitioning, asks the model to eject on a separate thread. With no selected device nothing
	 * happens.
	 */
	public void ejectPressed()
	{
		MediaState mediaState = model.getMediaState();
		if (mediaState == null)
			return;
		if (mediaState.equals(MediaState.kEmptyState))
		{
			if (model.canTrayOpen())
			{
				if (model.isTrayOpen())
					model.closeTray();
				else
					model.openTray();
			}
		}
		else
		{
			model.eject();
		}
	}
	
	public void ejectAfterBurnSelected()
	{
		model.setEjectAfterBurn(true);
	}

	public void mountAfterBurnSelected()
	{
		model.setEjectAfterBurn(false);
	}
	
	public void driveSelected()
	{
		model.setSelectedDeviceNum(view.getSelectedBurnDeviceNum());
	}
	
	public void cancelPressed()
	{
		// Releases the reservation and the status listener before closing the dialog; burnPressed
		// closes without releasing.
		model.releaseAll();
		view.dismiss(BurnSetupViewIF.BurnSetupViewResult.kCancelPressed);
	}
	
	public void burnPressed()
	{
		view.dismiss(BurnSetupViewIF.BurnSetupViewResult.kBurnPressed);
	}
	
	/**
	 * Fills the view from the model; setModel queues it on the UI thread, and it does nothing
	 * until a model is set. resetToDefaults selects device 0, which reserves it and fires media
	 * and speed events, before mediaLoadedStateChanged and the speed setters read the refreshed
	 * state.
	 */
	public void init()
	{
		if (model != null)
		{
			BurnDevice [] devices = model.getBurnDevices();
			String [] burnDeviceNames = new String[devices.length];
			for (int curDeviceNum = 0; curDeviceNum < devices.length; curDeviceNum++)
				burnDeviceNames[curDeviceNum] = devices[curDeviceNum].getName();
			
			view.setBurnDevices(burnDeviceNames);
			if (burnDeviceNames.length > 0)
			{
				view.setSelectedBurnDevice(burnDeviceNames[0]);
				view.showNoBurnDevicesAvailable(false);
			}
			else
			{
				view.showNoBurnDevicesAvailable(true);
			}
			model.resetToDefaults();
			mediaLoadedStateChanged();
			view.setEjectAfterBurn(model.isEjectAfterBurn());
			view.setVerifyAfterBurn(model.isVerifyBurn());
			view.setSpeedMultiples(model.getAvailableSpeedMultiples());
			view.setSelectedSpeedMultipleIndex(model.getSelectedSpeedMultipleIndex());
			view.setExecutingBackupNameText(model.getExecutingBackupName());
			view.setNewVolumeNameText(model.getNewVolumeName());
			view.showAdvancedOptions(showAdvancedOptions);
			
		}
	}
	
	void speedMultiplesChanged()
	{
		view.setSpeedMultiples(model.getAvailableSpeedMultiples());
	}
	
	void selectedSpeedMultipleChanged()
	{
		view.setSelectedSpeedMultipleIndex(model.getSelectedSpeedMultipleIndex());
	}
	
	/**
	 * Undoes the four registrations made in setModel; afterwards the controller holds no view, so
	 * handlers that update the view must not run again.
	 */
	public void disconnect()
	{
		model.removePropertyChangeListener(BurnSetupModel.kSelectedDeviceMediaLoaded, selectedDeviceMediaLoadedListener);
		model.removePropertyChangeListener(BurnSetupModel.kSpeedMultiples, speedMultiplesListener);
		model.removePropertyChangeListener(BurnSetupModel.kSelectedSpeedMultiple, selectedSpeedMultipleListener);
		model.removePropertyChangeListener(BurnSetupModel.kNumDevicesPropertyName, numDevicesListener);
		view = null;
	}
}
