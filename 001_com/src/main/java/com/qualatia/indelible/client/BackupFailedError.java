/*
 * Unchecked Error for a failed backup; it carries an OperationFailureReason alongside the message,
 * which getReason returns to whoever catches it.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.logging.OperationFailureReason;

public class BackupFailedError extends Error 
{

	private static final long serialVersionUID = 1026280327072001389L;
	private OperationFailureReason reason;
	
	public BackupFailedError(String msg, OperationFailureReason reason)
	{
		super(msg);
		this.reason = reason;
	}

	public OperationFailureReason getReason() {
		return reason;
	}
}
