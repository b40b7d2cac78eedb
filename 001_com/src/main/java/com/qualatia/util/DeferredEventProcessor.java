package com.qualatia.util;

import java.beans.PropertyVetoException;
import java.util.EventObject;

/**
 * Work handed to the dispatch thread of a CheckCorrectDispatchThread. The dispatch thread calls
 * fireDeferredEvent(); a processor that delivers events uses fireEvent/fireVetoableEvent and then
 * notifyFiringThread() to release a firing thread that waits for delivery.
 */
public abstract class DeferredEventProcessor
{
	protected CheckCorrectDispatchThread checker;

	public DeferredEventProcessor(CheckCorrectDispatchThread inChecker)
	{
		checker = inChecker;
	}

	public abstract void fireDeferredEvent();
	public abstract void fireEvent(EventObject eventToFire);
	public abstract void fireVetoableEvent(EventObject eventToFire) throws PropertyVetoException;
	public abstract void notifyFiringThread();
}
