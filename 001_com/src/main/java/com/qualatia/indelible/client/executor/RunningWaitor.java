/*
 * A keep-running flag that starts true; setKeepRunning changes it and wakes every thread blocked
 * in waitForChange, which also returns on timeout.
 */
package com.qualatia.indelible.client.executor;

class RunningWaitor
{
	private boolean keepRunning;
	public RunningWaitor()
	{
		keepRunning = true;
	}
	
	public boolean booleanValue()
	{
		return keepRunning;
	}
	public synchronized void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
		notifyAll();
	}
	public synchronized void waitForChange(long timeout) throws InterruptedException
	{
		wait(timeout);
	}
}
