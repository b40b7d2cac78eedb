/*
 * Records an engine's status when a pause begins, reports the engine as paused through the
 * EngineStatusMonitor, and restores the recorded status on resume. The paused flag makes repeated
 * pause or resume notifications do nothing. abort also keeps an OperationFailureReason for
 * getAbortReason.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.PauseAbort;

import org.apache.log4j.Logger;

/**
 * Class to handle transition of status when pausing/resuming an execution engine
 *
 */
public class ExecutionEnginePauseAbort extends PauseAbort 
{
	int executionEngineNum;
	EngineStatus prePauseStatus;
	boolean paused = false;
	EngineStatusMonitor esm;
	OperationFailureReason abortReason;
	PerformanceInfo performanceInfo;
	
	public ExecutionEnginePauseAbort(Logger logger, int inExecutionEngineNum, EngineStatusMonitor inESM)
	{
		super(logger);
		esm = inESM;
		executionEngineNum = inExecutionEngineNum;
	}
	@Override
	public void pauseNotify() 
	{
		if (!paused)
		{
			// Reads the status array with a zero timeout and indexes it by this engine's number.
			EngineStatus status[] = esm.getEngineStatus(0);
			prePauseStatus = status[executionEngineNum];
			esm.setEngineStatus(executionEngineNum, EngineStatus.kBackupPaused);
			// setPerformanceInfo must have been called first, because performanceInfo is
			// dereferenced on every pause and resume.
			performanceInfo.setPaused(true);
			paused = true;
		}
	}

	@Override
	public void resumeNotify() 
	{
		if (paused)
		{
			esm.setEngineStatus(executionEngineNum, prePauseStatus);
			performanceInfo.setPaused(false);
			paused = false;
		}
	}
	
	public void abort(AbortReason type, OperationFailureReason abortReason)
	{
		// Stored before the base abort runs, so the reason is already readable once the abort
		// takes effect.
		this.abortReason = abortReason;
		super.abort(type);
	}
	public OperationFailureReason getAbortReason()
	{
		return abortReason;
	}
	public void setPerformanceInfo(PerformanceInfo performanceInfo)
	{
		this.performanceInfo = performanceInfo;
	}

}
