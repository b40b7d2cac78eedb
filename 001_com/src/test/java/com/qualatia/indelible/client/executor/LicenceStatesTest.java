/*
 * Walks a fresh registration state through not registered, trial and trial expired. At each step
 * it applies the run loop's suspend-or-resume rule to an immediate initiator and watches whether a
 * queued plan reaches the engine. A stub engine records the plans it is handed instead of running
 * them. Plans are queued from a separate thread, so the test can wait on that record with a
 * timeout.
 */
package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LicenceStatesTest
{
	/**
	 * Executor.runLoop's rule: statuses 0 (not registered) and 2 (trial expired) pause the
	 * initiators, the others let them run.
	 */
	private static void applyRunLoopRule(RegistrationState state, Initiator initiator)
	{
		int status = state.getStatus();
		if (status == ExecutorControl.kNotRegistered || status == ExecutorControl.kTrialExpired)
			initiator.suspend();
		else
			initiator.resume();
	}

	private static void queueFromOtherThread(final Initiator initiator)
	{
		final ImmediateExecutionPlan plan = new ImmediateExecutionPlan();
		plan.setReadyToExecute(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				initiator.addExecutionPlan(plan);
			}
		}).start();
	}

	@Test
	public void trialLetsInitiatorsRunUntilItExpires() throws Exception
	{
		RegistrationState state = new RegistrationState(new Properties());
		final LinkedBlockingQueue<ExecutionPlan> handedToEngine = new LinkedBlockingQueue<ExecutionPlan>();
		// Overriding queuePlan turns the engine into a recorder: plans land in handedToEngine for
		// the test to poll.
		ExecutionEngine engine = new LinuxExecutionEngine(null, null)
		{
			@Override
			public synchronized void queuePlan(ExecutionPlan planToQueue)
			{
				handedToEngine.add(planToQueue);
			}
		};
		ImmediateExecutionInitiator initiator = new ImmediateExecutionInitiator();
		initiator.addExecutionEngine(engine);

		// Empty properties give the not-registered state, so the initiator is suspended before it
		// starts.
		assertEquals(ExecutorControl.kNotRegistered, state.getStatus());
		applyRunLoopRule(state, initiator);
		initiator.start();
		queueFromOtherThread(initiator);
		// Getting nothing within 500 ms shows that the suspended initiator held the plan back.
		assertNull(handedToEngine.poll(500, TimeUnit.MILLISECONDS));

		assertTrue(state.requestTrial());
		assertEquals(ExecutorControl.kTrialPeriod, state.getStatus());
		assertEquals(RegistrationState.kTrialDays, state.daysRemainingInTrial());
		applyRunLoopRule(state, initiator);
		// Resuming releases the one plan queued while the initiator was suspended. The 5 seconds
		// leave room for the initiator's thread to hand it on.
		assertNotNull(handedToEngine.poll(5, TimeUnit.SECONDS));

		// Moving the clock on by exactly kTrialDays days is enough to expire the trial.
		state.advanceClock(TimeUnit.DAYS.toMillis(RegistrationState.kTrialDays));
		assertEquals(ExecutorControl.kTrialExpired, state.getStatus());
		// A second trial is refused, and the state stays expired.
		assertFalse(state.requestTrial());
		assertEquals(ExecutorControl.kTrialExpired, state.getStatus());
		applyRunLoopRule(state, initiator);
		queueFromOtherThread(initiator);
		assertNull(handedToEngine.poll(500, TimeUnit.MILLISECONDS));

		try
		{
			// A made-up code must fail with IOException and leave both the status and the stored
			// code unchanged.
			state.register("Someone", "Some company", "ABCD-EFGH-JKLM-NPQR-STUV");
			fail("A made-up registration code was accepted");
		}
		catch (IOException e)
		{
		}
		assertEquals(ExecutorControl.kTrialExpired, state.getStatus());
		assertNull(state.getRegCode());
	}
}
