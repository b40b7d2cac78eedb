package com.qualatia.util.powermanagement;

import java.util.EventObject;

/**
 * Base of the power state changes the PowerManager reports to its listeners
 */
public abstract class PowerManagementEvent extends EventObject
{
	static final long serialVersionUID = 4122309547702819001L;

	public PowerManagementEvent(Object source)
	{
		super(source);
	}
}
