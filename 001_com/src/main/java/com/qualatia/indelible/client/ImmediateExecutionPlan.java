package com.qualatia.indelible.client;

import java.io.Serializable;

/**
 * Plan that is run once, as soon as an engine is free, and then deleted. It is queued only once it
 * has been marked ready to execute.
 */
public class ImmediateExecutionPlan extends ExecutionPlan implements Serializable
{
	static final long serialVersionUID = -6034127635813250436L;
	private boolean readyToExecute = false;

	public ImmediateExecutionPlan()
	{
	}

	public boolean isReadyToExecute()
	{
		return readyToExecute;
	}

	public void setReadyToExecute(boolean readyToExecute)
	{
		this.readyToExecute = readyToExecute;
	}

	@Override
	public void onSuccess()
	{
		// Nothing to do
	}

	@Override
	public void onError()
	{
		// Nothing to do
	}
}
