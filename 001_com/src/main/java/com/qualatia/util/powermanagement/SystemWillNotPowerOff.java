package com.qualatia.util.powermanagement;

/**
 * A pending power off has been cancelled
 */
public class SystemWillNotPowerOff extends PowerManagementEvent
{
	static final long serialVersionUID = 4122309547702819004L;

	public SystemWillNotPowerOff(Object source)
	{
		super(source);
	}
}
