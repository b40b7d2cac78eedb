/*
 * Checked exception that PauseAbort.checkAbort throws, its message naming the abort reason.
 */
package com.qualatia.util.pauseabort;

public class AbortedException extends Exception
{
	private static final long serialVersionUID = -1457297350934458373L;

	public AbortedException(String message)
	{
		super(message);
	}
}
