package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.logging.ErrorLogMessage;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs a Runnable on a new thread named "TimedOperation" and waits for it to finish.
 */
public class TimedOperation
{

	private Runnable operationToRun;
	private Thread runThread;
	public TimedOperation(Runnable operationToRun)
	{
		super();
		this.operationToRun = operationToRun;
	}
	
	public void run()
	{
		
	}
	
	/**
	 * The join waits for at most the timeout, and an interrupt during it is logged. The while loop
	 * then keeps the caller here until the thread ends, so the method returns only after the
	 * operation has finished.
	 */
	public void run(long timeout, TimeUnit timeoutUnits)
	{
		runThread = new Thread(operationToRun, "TimedOperation");
		runThread.start();
		long timeoutMS = timeoutUnits.toMillis(timeout);
		try {
			runThread.join(timeoutMS);
		} catch (InterruptedException e) {
			Logger.getLogger(this.getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		while (runThread.isAlive())
		{
			
		}
	}
}
