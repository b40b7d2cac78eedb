/*
 * Reports each set, change or removal of a String key to the listeners registered for that key.
 * put and remove update the map first and then call fireChange, and replaceProperties works only
 * through remove and put, so it raises the same events. fireChange skips keys that are not
 * Strings, keys with no listeners and values equal to the old value. Delivery runs through a
 * SynchronousEventProcessor bound to the checker.
 */
package com.qualatia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Properties;

/**
 * Properties that tell listeners, by key, when a value is set, changed or removed (including by
 * load and replaceProperties). Listeners are called on the checker's dispatch thread.
 */
public class MonitoredProperties extends Properties
{
	private static final long serialVersionUID = 4206513972213734716L;
	private transient PropertyChangeSupport changeSupport;
	private transient CheckCorrectDispatchThread checker;

	public MonitoredProperties(Properties defaults, CheckCorrectDispatchThread inChecker)
	{
		super(defaults);
		checker = inChecker;
		changeSupport = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String key, PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(key, listener);
	}

	public void removePropertyChangeListener(String key, PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(key, listener);
	}

	@Override
	public Object put(Object key, Object value)
	{
		// The map is updated before firing, so a listener that reads the property sees the new
		// value.
		Object oldValue = super.put(key, value);
		fireChange(key, oldValue, value);
		return oldValue;
	}

	@Override
	public Object remove(Object key)
	{
		Object oldValue = super.remove(key);
		// Removing a key that is absent fires nothing.
		if (oldValue != null)
			fireChange(key, oldValue, null);
		return oldValue;
	}

	/**
	 * Makes the entries of this object those of newProperties (its own entries, not its defaults);
	 * listeners hear only of keys that changed.
	 */
	public void replaceProperties(Properties newProperties)
	{
		// The key set is copied because remove changes the map while the loop runs, which would
		// break iteration over the live set.
		for (Object curKey:new ArrayList<Object>(keySet()))
		{
			if (!newProperties.containsKey(curKey))
				remove(curKey);
		}
		for (Object curKey:new ArrayList<Object>(newProperties.keySet()))
			put(curKey, newProperties.get(curKey));
	}

	private void fireChange(Object key, Object oldValue, Object newValue)
	{
		// changeSupport is transient and is null after deserialization, so such an instance fires
		// nothing. Putting "x" over "x" fires nothing either.
		if (changeSupport == null || !(key instanceof String) || (oldValue != null && oldValue.equals(newValue)))
			return;
		if (!changeSupport.hasListeners((String)key))
			return;
		final PropertyChangeEvent event = new PropertyChangeEvent(this, (String)key, oldValue, newValue);
		try
		{
			new SynchronousEventProcessor(checker, event, false)
			{
				@Override
				public void fireEvent(EventObject eventToFire)
				{
					changeSupport.firePropertyChange((PropertyChangeEvent)eventToFire);
				}

				@Override
				public void fireVetoableEvent(EventObject eventToFire)
				{
					fireEvent(eventToFire);
				}
			}.deliver(true);
		}
		catch (PropertyVetoException e)
		{
			throw new InternalError("Veto from a non-vetoable event");
		}
	}
}
