/*
 * Runs a worker that calls checkPauseAndAbort in a loop and counts its steps. pause() must halt
 * the count and fire pauseNotify, and resume() must restart it and fire resumeNotify. abort() on a
 * paused pauser must end the loop with AbortedException, and a second abort keeps the first
 * reason.
 */
package com.qualatia.util.pauseabort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.junit.Test;

public class PauseAbortTest
{
	@Test(timeout = 10000)
	public void pausedWorkerBlocksUntilResumedAndAbortStopsIt() throws Exception
	{
		final CountDownLatch paused = new CountDownLatch(1);
		final CountDownLatch resumed = new CountDownLatch(1);
		final PauseAbort pauser = new PauseAbort(Logger.getLogger(PauseAbortTest.class))
		{
			@Override
			public void pauseNotify()
			{
				paused.countDown();
			}

			@Override
			public void resumeNotify()
			{
				resumed.countDown();
			}
		};
		final AtomicLong steps = new AtomicLong();
		final AtomicReference<AbortedException> thrown = new AtomicReference<AbortedException>();
		Thread worker = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						pauser.checkPauseAndAbort();
						steps.incrementAndGet();
						Thread.sleep(1);
					}
				}
				catch (AbortedException e)
				{
					thrown.set(e);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		worker.start();
		pauser.pause();
		assertTrue(paused.await(5, TimeUnit.SECONDS));
		long stepsWhilePaused = steps.get();
		// Steps come about 1 ms apart, so 100 ms without a single step shows the worker is held
		// inside checkPauseAndAbort.
		Thread.sleep(100);
		assertEquals(stepsWhilePaused, steps.get());

		pauser.resume();
		assertTrue(resumed.await(5, TimeUnit.SECONDS));
		// Waits for a new step, so the worker is known to be running again before the second
		// pause.
		while (steps.get() <= stepsWhilePaused)
			Thread.sleep(5);

		pauser.pause();
		pauser.abort(AbortReason.kUserInitiatedAbort);
		worker.join(5000);
		assertTrue(thrown.get() != null);
		assertEquals(AbortReason.kUserInitiatedAbort, pauser.getAbortType());
		pauser.abort(AbortReason.kAbortedDueToErrors);
		assertEquals(AbortReason.kUserInitiatedAbort, pauser.getAbortType());
	}
}
