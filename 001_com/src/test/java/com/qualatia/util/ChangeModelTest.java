/*
 * Checks that ChangeModel delivers property and vetoable change events through a
 * CheckCorrectDispatchThread backed by a one-thread executor. The checker reports whether the
 * caller is that thread and queues deferred events onto it. A change fired from the test thread
 * must reach the listener on the executor thread. A veto thrown by a vetoable listener must come
 * back to the caller as PropertyVetoException.
 */
package com.qualatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ChangeModelTest
{
	@Test
	public void changesReachListenersOnTheDispatchThread() throws Exception
	{
		final ExecutorService uiThread = Executors.newSingleThreadExecutor();
		// Filled by running one task and waiting on get(), so the thread's identity is known
		// before any event fires.
		final Thread [] dispatchThread = new Thread[1];
		uiThread.submit(new Runnable()
		{
			public void run()
			{
				dispatchThread[0] = Thread.currentThread();
			}
		}).get();
		CheckCorrectDispatchThread checker = new CheckCorrectDispatchThread()
		{
			public boolean isEventDispatchThread()
			{
				return Thread.currentThread() == dispatchThread[0];
			}

			// Queues the event and returns at once, so the delivery checks below depend on
			// ChangeModel itself waiting for the deferred event.
			public void fireEventsOnDispatchThread(final DeferredEventProcessor processor)
			{
				uiThread.execute(new Runnable()
				{
					public void run()
					{
						processor.fireDeferredEvent();
					}
				});
			}
		};
		ChangeModel model = new ChangeModel(checker) {};
		final Object [] received = new Object[2];
		model.addPropertyChangeListener("count", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				received[0] = evt.getNewValue();
				received[1] = Thread.currentThread();
			}
		});
		model.addVetoableChangeListener("count", new VetoableChangeListener()
		{
			public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
			{
				// Any negative new value is refused, and the message "negative" is what the caller
				// must see.
				if (((Integer)evt.getNewValue()) < 0)
					throw new PropertyVetoException("negative", evt);
			}
		});
		model.firePropertyChange("count", 1, 2);
		// Delivered before firePropertyChange returned, on the dispatch thread.
		assertEquals(2, received[0]);
		// Compared by identity, so a listener run on the test thread fails here.
		assertTrue(received[1] == dispatchThread[0]);
		try
		{
			model.fireVetoablePropertyChange("count", 2, -1);
			fail("veto not passed back");
		}
		catch (PropertyVetoException e)
		{
			assertEquals("negative", e.getMessage());
		}
		// Stops the executor thread once the events have been checked.
		uiThread.shutdown();
	}
}
