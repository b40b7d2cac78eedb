package com.qualatia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Passes on property changes except those whose source is the given object, so that a controller
 * does not react to changes it made itself.
 */
public abstract class IgnoreSourcePropertyChangeAdapter implements PropertyChangeListener
{
	private Object ignoreSource;

	public IgnoreSourcePropertyChangeAdapter(Object inIgnoreSource)
	{
		ignoreSource = inIgnoreSource;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getSource() != ignoreSource)
			handlePropertyChange(evt);
	}

	protected abstract void handlePropertyChange(PropertyChangeEvent evt);
}
