package com.qualatia.util.powermanagement;

/**
 * The system is about to sleep or power off; a listener may refuse by returning false
 */
public class SystemWillPowerOff extends PowerManagementEvent
{
	static final long serialVersionUID = 4122309547702819003L;

	public SystemWillPowerOff(Object source)
	{
		super(source);
	}
}
