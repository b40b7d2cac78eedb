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
}
