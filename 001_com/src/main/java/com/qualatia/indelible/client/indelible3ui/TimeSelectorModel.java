/*
 * Holds an hour from 0 to 23 and a minute snapped to a granularity, and fires "hour" and "minute"
 * property changes when they are set. It also tracks, from the client preferences, whether times
 * show as AM/PM. It listens to that preference from construction until release and fires "useAMPM"
 * only when the setting actually changes.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.util.MonitoredProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TimeSelectorModel extends IndelibleChangeModel 
{
	int hour;
	int minute;
	boolean useAMPM = true;
	int granularity = 15;
	boolean pm;
	private PropertyChangeListener amPMListener;
	
	
	public TimeSelectorModel()
	{
		super();
		MonitoredProperties preferences;
		hour = minute = 0;
		preferences = IndelibleClientPreferences.getProperties();
		// Only an explicit "N" turns AM/PM off here. A missing or any other value leaves it on.
		String useAMPMStr = preferences.getProperty("com.qualatia.indelible.client.useAMPM");
		if (useAMPMStr != null && useAMPMStr.length() > 0 && useAMPMStr.equals("N"))
			useAMPM = false;
		else
			useAMPM = true;
		amPMListener = new PropertyChangeListener()
				{

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						amPMPreferenceChanged();
					}
			
				};
		preferences.addPropertyChangeListener("com.qualatia.indelible.client.useAMPM", amPMListener);
	}
	
	public void setHour(int newHour)
	{
		int oldHour = hour;
		hour = newHour;
		firePropertyChange("hour", oldHour, newHour);
	}
	
	/**
	 * A minute that is off the grid is rounded up. For example, 50 with a granularity of 15 has an
	 * offset of 5 and becomes 60, which wraps to 0 and advances the hour, with 23 wrapping to 0.
	 * In that case an "hour" event fires before the "minute" event.
	 */
	public void setMinute(int newMinute)
	{
		int oldMinute = minute;
		if (newMinute % granularity != 0)
		{
			int offset = newMinute % granularity;
			newMinute += (granularity - offset);
			if (newMinute >= 60)
			{
				newMinute = 0;
				int newHour = hour + 1;
				if (newHour == 24)
					newHour = 0;
				setHour(newHour);
			}
		}
		minute = newMinute;
		firePropertyChange("minute", oldMinute, newMinute);
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public boolean getUseAMPM()
	{
		return useAMPM;
	}

	public int getGranularity()
	{
		return granularity;
	}
	
	/**
	 * Unlike the constructor, only "Y" turns AM/PM on here, and "Y" is also the default when the
	 * key is absent. Any other value turns it off. Nothing fires if the setting is unchanged.
	 */
	void amPMPreferenceChanged()
	{
		boolean newUseAMPM;
		MonitoredProperties preferences = IndelibleClientPreferences.getProperties();
		String useAMPMStr = preferences.getProperty("com.qualatia.indelible.client.useAMPM", "Y");
		if (useAMPMStr != null && useAMPMStr.length() > 0 && useAMPMStr.equals("Y"))
			newUseAMPM = true;
		else
			newUseAMPM = false;
		if (newUseAMPM != useAMPM)
		{
			boolean oldUseAMPM = useAMPM;
			useAMPM = newUseAMPM;
			firePropertyChange("useAMPM", oldUseAMPM, useAMPM);
		}
	}

	/**
	 * Clearing the field makes any later call do nothing.
	 */
	public void release() 
	{
		if (amPMListener != null)
		{
			IndelibleClientPreferences.getProperties().removePropertyChangeListener("com.qualatia.indelible.client.useAMPM", amPMListener);
			amPMListener = null;
		}
	}
}
