/*
 * Initiator for immediate plans: queuePlan appends ready plans to a FIFO queue and wakes the
 * initiator thread. Its run loop takes plans one at a time and hands each to the least busy engine
 * through selectEngineAndExecute. Both sides synchronize on this object, and the loop sleeps in
 * wait() while the queue is empty.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.logging.exceptionmsgs.AbortedLogMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Initiator that always puts the plan into the execution queue of the least busy engine
 *
 */
public class ImmediateExecutionInitiator extends Initiator
{
	Vector <ImmediateExecutionPlan> executionQueue;
	ExecutionPlanStorageIF eps;

	public ImmediateExecutionInitiator() 
	{
		super(Logger.getLogger(ImmediateExecutionInitiator.class));
		executionQueue = new Vector<ImmediateExecutionPlan>();
		eps = ObjectStorage.getExecutionPlanStorage();
	}

	@Override
	public boolean canProcessPlan(ExecutionPlan checkPlan)
	{
		// Accepts ImmediateExecutionPlan and any subclass of it.
		if (ImmediateExecutionPlan.class.isAssignableFrom(checkPlan.getClass()))
			return true;
		return false;
	}

	/**
	 * Loop forever executing commands if there are any execution commands
*/
	public void run()
	{
		while(true)
		{
			try
			{
				ImmediateExecutionPlan curExecPlan = null;
				synchronized(this)
				{
					try {
						// An abort is only logged; the loop goes on serving the queue.
						myPauser.checkPauseAndAbort();
					} catch (AbortedException e1) {
						logger.error(new AbortedLogMessage(), e1);
					}
					if (executionQueue.size() == 0)
					{
						try {
							wait();
						} catch (InterruptedException e)
						{
							// We get asked to wake up when an execution command is queued
						}
						// After waking, the loop starts over, so the pause check and the
						// empty-queue test run again before a plan is taken.
						continue;
					}
					curExecPlan = executionQueue.get(0);
					executionQueue.remove(0);
					selectEngineAndExecute(curExecPlan);
				}
			}catch(RuntimeException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception RuntimeException"), e);
			}
		}
	}

	/**
	 * Queue the plan and wake up the main thread
	 * @param execPlanToQueue
	 */
	@Override
	boolean queuePlan(ExecutionPlan execPlanToQueue)
	{
		ImmediateExecutionPlan planToQueue = (ImmediateExecutionPlan) execPlanToQueue;
		// A plan that is not ready is refused with false and is not queued. notify needs this
		// object's monitor, which the synchronized addExecutionPlan holds when it calls here.
		if (planToQueue.isReadyToExecute())
		{
			executionQueue.add(planToQueue);
			this.notify();
			return true;
		}
		else
			return false;
	}

	@Override
	public void removeExecutionPlan(ExecutionPlan planToRemove) 
	{
	}
	
	public ImmediateExecutionPlan [] getQueue()
	{
		synchronized(executionQueue)
		{
			ImmediateExecutionPlan [] returnQueue = new ImmediateExecutionPlan[executionQueue.size()];
			returnQueue = executionQueue.toArray(returnQueue);
			return returnQueue;
		}
	}

}
