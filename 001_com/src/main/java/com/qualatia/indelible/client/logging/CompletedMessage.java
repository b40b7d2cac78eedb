/*
 * Abstract base for operation-completion status messages; it passes each constructor form straight
 * to StatusLogMessage and requires subclasses to report the user who started the operation.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.User;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public abstract class CompletedMessage extends StatusLogMessage
{

	private static final long serialVersionUID = 8792136261533256599L;

	public CompletedMessage(String packageName, String key, Serializable[] args)
	{
		super(packageName, key, args);
	}
	
	
	public CompletedMessage(String format, Serializable [] args)
	{
		super(format, args);
	}

	public CompletedMessage(String staticData) {
		super(staticData);
	}
	
	public CompletedMessage(String bundleName, String key)
	{
		super(bundleName, key);
	}
	
	/**
	 * Each subclass here stores the user in the last args slot.
	 */
	public abstract User getInitiatingUser();
}
