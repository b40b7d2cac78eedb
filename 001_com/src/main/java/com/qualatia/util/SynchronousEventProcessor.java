/*
 * Runs one event through the dispatch-thread handling of DeferredEventProcessor and can block the
 * caller until the event has been fired. fireDeferredEvent records a veto or any other throwable
 * instead of letting it escape. notifyFiringThread marks completion and wakes the waiter, and
 * deliver rethrows the recorded outcome on the calling thread.
 */
package com.qualatia.util;

import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyVetoException;
import java.util.EventObject;

import org.apache.log4j.Logger;

/**
 * Delivers one event on the dispatch thread. deliver(true) waits until the dispatch thread has
 * delivered it and passes back a veto or a failure of a listener.
 */
abstract class SynchronousEventProcessor extends DeferredEventProcessor
{
	private EventObject event;
	private boolean vetoable;
	private boolean waiting;
	private boolean done;
	private PropertyVetoException veto;
	private Throwable failure;

	SynchronousEventProcessor(CheckCorrectDispatchThread inChecker, EventObject inEvent, boolean inVetoable)
	{
		super(inChecker);
		event = inEvent;
		vetoable = inVetoable;
	}

	@Override
	public void fireDeferredEvent()
	{
		try
		{
			if (vetoable)
				fireVetoableEvent(event);
			else
				fireEvent(event);
		}
		catch (PropertyVetoException e)
		{
			veto = e;
		}
		catch (Throwable t)
		{
			failure = t;
		}
		finally
		{
			notifyFiringThread();
		}
	}

	@Override
	public synchronized void notifyFiringThread()
	{
		done = true;
		// With no caller waiting, nothing would rethrow the failure, so it is logged here instead.
		if (!waiting && failure != null)
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception delivering event"), failure);
		notifyAll();
	}

	void deliver(boolean wait) throws PropertyVetoException
	{
		if (checker == null || checker.isEventDispatchThread())
		{
			// On the dispatch thread, or with no checker, the event fires inline. waiting is set
			// to true so that a failure is rethrown below rather than logged.
			waiting = true;
			fireDeferredEvent();
		}
		else
		{
			synchronized(this)
			{
				waiting = wait;
			}
			checker.fireEventsOnDispatchThread(this);
			if (!wait)
				return;
			synchronized(this)
			{
				while (!done)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						// The interrupt flag is restored and deliver returns without rethrowing
						// any veto or failure.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
		if (veto != null)
			throw veto;
		if (failure instanceof RuntimeException)
			throw (RuntimeException)failure;
		if (failure instanceof Error)
			throw (Error)failure;
		if (failure != null)
			throw new RuntimeException(failure);
	}
}
