/*
 * Declares what a burn setup view must offer its controller. It fills and reads the burn device
 * list and speed choices, enables or relabels buttons, and sets status and name texts. It also
 * toggles the verify and eject options, shows advanced options or a no-device notice, and closes
 * with one of two results.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface BurnSetupViewIF 
{
	/**
	 * The two outcomes a caller passes to dismiss.
	 */
	public enum BurnSetupViewResult {kCancelPressed, kBurnPressed};
	public abstract void setBurnDevices(String [] burnDeviceNames);
	
	public abstract int getSelectedBurnDeviceNum();
	
	public abstract void setSelectedBurnDevice(String burnDeviceName);
	
	public abstract void enableBurnButton(boolean enableBurnButton);
	
	public abstract void enableEjectButton(boolean enableEjectButton);
	
	public abstract void setEjectButtonText(String ejectButtonText);
	
	public abstract void enableMountOnDesktopButton(boolean enable);
	
	public abstract void setStatusText(String statusText);
	
	public abstract void setModel(BurnSetupModel model);
	
	public abstract void dismiss(BurnSetupViewResult result);
	
	public abstract void setVerifyAfterBurn(boolean verifyAfterBurn);
	
	public abstract void setEjectAfterBurn(boolean ejectAfterBurn);

	public abstract boolean getVerifyButtonSelected();

	public abstract void setSpeedMultiples(String [] speedMultiples);

	public abstract void setSelectedSpeedMultipleIndex(
			int selectedSpeedMultipleIndex);

	public abstract int getSelectedSpeedMultipleIndex();
	
	public abstract void enableSpeedSelector(boolean enableSpeedSelector);
	
	public abstract void showAdvancedOptions(boolean showAdvancedOptions);
	
	public abstract void setExecutingBackupNameText(String executingBackupNameText);
	public abstract void setNewVolumeNameText(String newVolumeNameText);
	
	public abstract void showNoBurnDevicesAvailable(boolean showNoBurnDevices);
}
