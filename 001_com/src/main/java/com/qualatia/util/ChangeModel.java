/*
 * Models keep property, vetoable and list-data listeners, and every fire method wraps its event in
 * a ModelEventProcessor and calls deliver. The processor's fireEvent sends property events to
 * PropertyChangeSupport and list events to each ListDataListener by type, while fireVetoableEvent
 * sends them to VetoableChangeSupport. The int and boolean overloads box their values and use this
 * model as the source. The boolean given to the processor marks the event as vetoable or not, and
 * the one given to deliver chooses whether the caller waits.
 */
package com.qualatia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * Base of the UI models. Listeners are always called on the dispatch thread of the checker; a
 * thread other than the dispatch thread waits until its event has been delivered, except for
 * firePropertyChangeAsync.
 */
public abstract class ChangeModel
{
	protected Logger logger = Logger.getLogger(getClass());
	/**
	 * Passed to every event processor; it decides which thread counts as the dispatch thread and
	 * runs deferred deliveries there.
	 */
	protected CheckCorrectDispatchThread checker;
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
	/**
	 * Copy-on-write, so fireEvent iterates a snapshot and a listener that adds another, or a
	 * removeAllListeners call, cannot cause a ConcurrentModificationException mid-delivery.
	 */
	private CopyOnWriteArrayList<ListDataListener> listDataListeners = new CopyOnWriteArrayList<ListDataListener>();

	public ChangeModel(CheckCorrectDispatchThread inChecker)
	{
		checker = inChecker;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener)
	{
		vetoableChangeSupport.addVetoableChangeListener(propertyName, listener);
	}

	public void addListDataListener(ListDataListener listener)
	{
		listDataListeners.add(listener);
	}

	public void removeAllListeners()
	{
		// getPropertyChangeListeners also returns named-property listeners wrapped in proxies, and
		// removing a proxy removes its named registration, so both kinds are cleared; the vetoable
		// loop works the same way.
		for (PropertyChangeListener curListener:propertyChangeSupport.getPropertyChangeListeners())
			propertyChangeSupport.removePropertyChangeListener(curListener);
		for (VetoableChangeListener curListener:vetoableChangeSupport.getVetoableChangeListeners())
			vetoableChangeSupport.removeVetoableChangeListener(curListener);
		listDataListeners.clear();
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		firePropertyChange(this, propertyName, oldValue, newValue);
	}

	public void firePropertyChange(String propertyName, int oldValue, int newValue)
	{
		firePropertyChange(this, propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
	}

	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
	{
		firePropertyChange(this, propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
	}

	public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue)
	{
		fireEventOnCorrectThread(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
	}

	/**
	 * Delivers on the dispatch thread; a caller on another thread waits for the delivery.
	 */
	public void fireEventOnCorrectThread(PropertyChangeEvent event)
	{
		try
		{
			new ModelEventProcessor(event, false).deliver(true);
		}
		catch (PropertyVetoException e)
		{
			// deliver declares PropertyVetoException for every event; with the vetoable flag false
			// none is expected, so one is reported as an InternalError instead of being declared
			// to callers.
			throw new InternalError("Veto from a non-vetoable event");
		}
	}

	/**
	 * Queues the event for the dispatch thread without waiting for it to be delivered.
	 */
	public void firePropertyChangeAsync(Object source, String propertyName, Object oldValue, Object newValue)
	{
		try
		{
			// Passing false to deliver is the only difference from fireEventOnCorrectThread.
			new ModelEventProcessor(new PropertyChangeEvent(source, propertyName, oldValue, newValue), false).deliver(false);
		}
		catch (PropertyVetoException e)
		{
			throw new InternalError("Veto from a non-vetoable event");
		}
	}

	public void firePropertyChangeAsync(Object source, String propertyName, int oldValue, int newValue)
	{
		firePropertyChangeAsync(source, propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
	}

	public void fireVetoablePropertyChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException
	{
		fireVetoablePropertyChange(this, propertyName, oldValue, newValue);
	}

	public void fireVetoablePropertyChange(String propertyName, int oldValue, int newValue) throws PropertyVetoException
	{
		fireVetoablePropertyChange(this, propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
	}

	public void fireVetoablePropertyChange(String propertyName, boolean oldValue, boolean newValue) throws PropertyVetoException
	{
		fireVetoablePropertyChange(this, propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
	}

	/**
	 * Asks the vetoable listeners on the dispatch thread; a veto is thrown to the caller.
	 */
	public void fireVetoablePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) throws PropertyVetoException
	{
		// Unlike the other fire methods, the veto is not caught here; it propagates out of deliver
		// to the caller.
		new ModelEventProcessor(new PropertyChangeEvent(source, propertyName, oldValue, newValue), true).deliver(true);
	}

	public void fireListDataEvent(ListDataEvent event)
	{
		try
		{
			new ModelEventProcessor(event, false).deliver(true);
		}
		catch (PropertyVetoException e)
		{
			throw new InternalError("Veto from a non-vetoable event");
		}
	}

	private class ModelEventProcessor extends SynchronousEventProcessor
	{
		ModelEventProcessor(EventObject event, boolean vetoable)
		{
			super(ChangeModel.this.checker, event, vetoable);
		}

		@Override
		public void fireEvent(EventObject eventToFire)
		{
			// Property fire methods send PropertyChangeEvent and fireListDataEvent sends
			// ListDataEvent; any other event type would fail the cast below.
			if (eventToFire instanceof PropertyChangeEvent)
			{
				// PropertyChangeSupport skips the event when old and new are equal and non-null,
				// so firing 3 to 3 notifies nobody.
				propertyChangeSupport.firePropertyChange((PropertyChangeEvent)eventToFire);
				return;
			}
			ListDataEvent listEvent = (ListDataEvent)eventToFire;
			for (ListDataListener curListener:listDataListeners)
			{
				switch (listEvent.getType())
				{
				case ListDataEvent.INTERVAL_ADDED:
					curListener.intervalAdded(listEvent);
					break;
				case ListDataEvent.INTERVAL_REMOVED:
					curListener.intervalRemoved(listEvent);
					break;
				// Covers CONTENTS_CHANGED and any type other than the two interval types.
				default:
					curListener.contentsChanged(listEvent);
				}
			}
		}

		@Override
		public void fireVetoableEvent(EventObject eventToFire) throws PropertyVetoException
		{
			// VetoableChangeSupport stops at the first veto, re-sends the change with old and new
			// swapped to the listeners it already asked, then rethrows.
			vetoableChangeSupport.fireVetoableChange((PropertyChangeEvent)eventToFire);
		}
	}
}
