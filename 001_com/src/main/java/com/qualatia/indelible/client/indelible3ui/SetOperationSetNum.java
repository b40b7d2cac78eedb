/*
 * Defers the selection of an operation set. It captures the model and the set number when built,
 * and when the deferred processor fires it, it tells the model's operation-set info model to
 * select that number. The other overridden hooks have empty bodies, so the selection is its only
 * effect.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;

import java.beans.PropertyVetoException;
import java.util.EventObject;

class SetOperationSetNum extends DeferredEventProcessor
{
	MainViewModel model;
	int operationSetNum;
	SetOperationSetNum(CheckCorrectDispatchThread inChecker, MainViewModel inModel, int inOperationSetNum)
	{
		super(inChecker);
		model = inModel;
		operationSetNum = inOperationSetNum;
	}

	/**
	 * Delegates to fireDeferredEvents, which makes the selection.
	 */
	@Override
	public void fireDeferredEvent()
	{
		fireDeferredEvents();
	}
	
	public void fireDeferredEvents() 
	{
		model.getOperationSetInfoModel().setSelectedSet(operationSetNum);
	}

	@Override
	public void fireEvent(EventObject eventToFire) 
	{
	}

	@Override
	public void notifyFiringThread()
	{
	}

	@Override
	public void fireVetoableEvent(EventObject eventToFire)
			throws PropertyVetoException 
	{
		
	}
}
