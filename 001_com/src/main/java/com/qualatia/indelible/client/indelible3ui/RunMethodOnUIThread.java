/*
 * Packages a reflective method call as a DeferredEventProcessor so it can run later from the
 * deferred-processing machinery. fireDeferredEvent calls the stored Method on the stored target
 * with the stored arguments, and the three checked reflection failures are logged instead of
 * thrown. The plain event, vetoable event and notify hooks do nothing.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;

import org.apache.log4j.Logger;

public class RunMethodOnUIThread extends DeferredEventProcessor
{
	Object target;
	Method method;
	Object [] arguments;
	/**
	 * The checker goes to the superclass, and the argument array reference is kept as given. Its
	 * entries must match the method's parameter types, or the invoke call below fails with
	 * IllegalArgumentException.
	 */
	public RunMethodOnUIThread(CheckCorrectDispatchThread inChecker, Object inTarget, Method inMethod, 
			Object [] inArguments)
	{
		super(inChecker);
		target = inTarget;
		method = inMethod;
		arguments = inArguments;
	}

	@Override
	public void fireDeferredEvent() 
	{
		fireDeferredEvents();
	}

	@Override
	public void fireEvent(EventObject eventToFire)
	{

	}

	public void fireDeferredEvents() 
	{
		try {
			// Following Method.invoke, target may be null for a static method. Exceptions thrown
			// inside the method arrive wrapped in InvocationTargetException and are logged;
			// runtime exceptions other than IllegalArgumentException are not caught here.
			method.invoke(target, arguments);
		} catch (IllegalArgumentException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got illegal argument exception in RunMethodOnUI fireDeferredEvents"), e);
		} catch (IllegalAccessException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got illegal access exception in RunMethodOnUI fireDeferredEvents"), e);
		} catch (InvocationTargetException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got invocation target exception in RunMethodOnUI fireDeferredEvents"), e);
		}
	}

	@Override
	public void fireVetoableEvent(EventObject eventToFire)
			throws PropertyVetoException {
	}

	@Override
	public void notifyFiringThread() {
	}

}
