package com.qualatia.util.powermanagement;

/**
 * The system has woken from sleep or been powered on
 */
public class SystemHasPoweredOn extends PowerManagementEvent
{
	static final long serialVersionUID = 4122309547702819002L;

	public SystemHasPoweredOn(Object source)
	{
		super(source);
	}
}
