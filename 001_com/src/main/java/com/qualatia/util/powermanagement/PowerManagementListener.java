package com.qualatia.util.powermanagement;

public interface PowerManagementListener
{
	/**
	 * Returns false to refuse a pending power off (SystemWillPowerOff), true otherwise
	 */
	public boolean powerManagementChange(PowerManagementEvent evt);
}
