package com.qualatia.util;

/**
 * Implemented by whoever owns the thread that events must be delivered on (the UI thread).
 */
public interface CheckCorrectDispatchThread
{
	public boolean isEventDispatchThread();
	/**
	 * Arranges for processor.fireDeferredEvent() to be called on the dispatch thread.
	 */
	public void fireEventsOnDispatchThread(DeferredEventProcessor processor);
}
