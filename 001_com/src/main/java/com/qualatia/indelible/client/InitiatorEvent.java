package com.qualatia.indelible.client;

import java.io.Serializable;

/**
 * An event that starts the execution plans that list it (system start-up, volume mounted, ...).
 */
public abstract class InitiatorEvent implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Returns true if checkObject is the same event as this one
	 */
	public abstract boolean eventMatches(InitiatorEvent checkObject);

	/**
	 * The initiator and ScheduledExecutionPlan look events up with equals: a stored event equals an
	 * arriving one it matches.
	 */
	@Override
	public boolean equals(Object checkObject)
	{
		return checkObject == this || (checkObject instanceof InitiatorEvent && eventMatches((InitiatorEvent)checkObject));
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}
}
