/*
 * The three reasons an abort can carry: user request, errors or suspension.
 */
package com.qualatia.util.pauseabort;

public enum AbortReason
{
	kUserInitiatedAbort,
	kAbortedDueToErrors,
	kSuspended
}
