package com.qualatia.indelible.client.logging;

import java.io.Serializable;

public abstract class CompletedWithErrorsMessage extends CompletedMessage
{

	private static final long serialVersionUID = 4726972659773221584L;

	public CompletedWithErrorsMessage(String packageName, String key, Serializable[] args)
	{
		super(packageName, key, args);
	}
	
	
	public CompletedWithErrorsMessage(String format, Serializable [] args)
	{
		super(format, args);
	}

	public CompletedWithErrorsMessage(String staticData) {
		super(staticData);
	}
	
	public CompletedWithErrorsMessage(String bundleName, String key)
	{
		super(bundleName, key);
	}
	
	/**
	 * Returns the reason the operation failed.  Note that this method may not be valid
	 * if the operation did not fail.
	 */
	public abstract OperationFailureReason getReason();
	
	/**
	 * Check this before relying on getReason().
	 */
	public abstract boolean		failed();
}
