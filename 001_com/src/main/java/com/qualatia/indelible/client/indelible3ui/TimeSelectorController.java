/*
 * Keeps the hour and minute popups in step with a TimeSelectorModel in both directions. User picks
 * are parsed from the view and written to the model, and model property changes move the popup
 * selections. The hour popup holds 24 entries, or 12 plus an AM/PM popup when the model uses
 * AM/PM. The pm field remembers which half of the day is shown, so the popup is refilled only when
 * that half changes. The controller also listens to the AM/PM preference, and release drops that
 * listener and releases the model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class TimeSelectorController implements PropertyChangeListener
{
	TimeSelectorModel model;
	TimeSelectorViewIF view;
	/**
	 * True while the hour shown is 12 or later in AM/PM mode.
	 */
	boolean pm;
	
	public TimeSelectorController(TimeSelectorViewIF inView)
	{
		view = inView;
		try
		{
			MonitoredProperties preferences = IndelibleClientPreferences.getProperties();
			preferences.addPropertyChangeListener("com.qualatia.indelible.client.useAMPM", this);
		} catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
		}
	}
	
	public void hourSelected()
	{
		int hourSelected = getHourSelected();
		model.setHour(hourSelected);
	}
	
	public void minuteSelected()
	{
		model.setMinute(getMinuteSelected());
	}

	/**
	 * Turns the 12-hour display back into 0 to 23. "3" with PM gives 15, "12" with AM gives 0, and
	 * "12" with PM stays 12. In 24-hour mode the text is used as the hour as it stands.
	 */
	public int getHourSelected()
	{
		int returnHour = Integer.parseInt(view.getHourSelectedString());
		if (model.getUseAMPM())
		{
			if (!view.amSelected() && returnHour < 12)
				returnHour += 12;
			if (view.amSelected() && returnHour == 12)
				returnHour = 0;
		}
			
		return returnHour;
	}
	
	public int getMinuteSelected()
	{
		return Integer.parseInt(view.getMinuteSelectedString());
	}

	/**
	 * Registers for every model property and builds both popups from the model's mode and
	 * granularity. It then selects the model's current hour and minute, which works only because
	 * the popups were filled before those indexes are set.
	 */
	public void setModel(TimeSelectorModel newModel)
	{
		model = newModel;
		model.addPropertyChangeListener(this);
		if (!model.getUseAMPM())
		{
			String hoursStrings[] = new String[24];
			for (int addHour = 0; addHour <= 23; addHour++)
			{
				hoursStrings[addHour] = Integer.toString(addHour);
			}
			view.setHoursPopupItems(hoursStrings);
			view.hideAMPMPopup(true);
		}
		else
		{
			if (model.getHour() >= 12)
			{
				pm = true;
				view.setAMSelected(false);
			}
			else
			{
				pm = false;
				view.setAMSelected(true);
			}
		}
		fillPopup();
		// With a granularity of 15 this gives 4 entries: "00", "15", "30" and "45". The loop
		// writes one entry per step below 60, so the granularity must divide 60 for the count to
		// match the array.
		String minutesStrings[] = new String[60/model.getGranularity()];
		int addMinute = 0;
		int curStringNum = 0;
		while (addMinute < 60)
		{
			String minutesString = Integer.toString(addMinute);
			if (minutesString.length() < 2)
				minutesString = "0"+minutesString;
			minutesStrings[curStringNum] = minutesString;
			addMinute += model.getGranularity();
			curStringNum++;
		}
		view.setMinutesPopupItems(minutesStrings);
		setHour(model.getHour());
		setMinute(model.getMinute());
	}

	/**
	 * Reacts to the model's hour and minute and to the AM/PM preference. Other model properties,
	 * such as useAMPM, fall through with no effect.
	 */
	public void propertyChange(PropertyChangeEvent evt) 
	{
		String propertyName = evt.getPropertyName();
		if (propertyName.equals("hour"))
		{
			int newHour = (Integer)evt.getNewValue();
			setHour(newHour);
		}
		if (propertyName.equals("minute"))
		{
			int newMinute = (Integer)evt.getNewValue();
			setMinute(newMinute);
		}
		if (propertyName.equals("com.qualatia.indelible.client.useAMPM"))
		{
			fillPopup();
		}
	}
	public void amPmSelected()
	{
		model.setHour(getHourSelected());
	}

	/**
	 * In AM/PM mode, 15 becomes index 3 with AM cleared, and 0 stays index 0, which holds "12". A
	 * change from one half of the day to the other triggers fillPopup.
	 */
	public void setHour(int newHour) 
	{
		boolean fillPopup = false;
		if (model.getUseAMPM())
		{
			if (newHour >=12)
			{
				newHour = newHour-12;
				view.setAMSelected(false);
				if (!pm)
					fillPopup = true;
				pm = true;
			}
			else
			{
				view.setAMSelected(true);
				if (pm)
					fillPopup = true;
				pm = false;
			}
			if (fillPopup)
				fillPopup();
		}
		view.setHoursPopupSelectedIndex(newHour);
	}

	/**
	 * The 12-hour list is "12", "1" through "11", so index 0 stands for twelve. The 24-hour list
	 * runs from "0" to "23".
	 */
	public void fillPopup()
	{
		int startHour = 0;
		String hoursStrings[];
		int stopHour;
		if (model.getUseAMPM())
		{
			hoursStrings = new String[12];
			startHour = 1;
			hoursStrings[0] = "12";
			stopHour = 11;
			view.hideAMPMPopup(false);
		}
		else
		{
			hoursStrings = new String[24];
			stopHour = 23;
			view.hideAMPMPopup(true);
		}
		for (int addHour = startHour; addHour <= stopHour; addHour++)
		{
			hoursStrings[addHour] = Integer.toString(addHour);
		}
		view.setHoursPopupItems(hoursStrings);
	}
	/**
	 * Integer division maps a minute to its popup slot: 45 with a granularity of 15 gives index 3.
	 */
	public void setMinute(int newMinute)
	{
		int index = newMinute/model.getGranularity();
		view.setMinutesPopupSelectedIndex(index);
	}
	
	/**
	 * Skips the preferences or the model when either is null.
	 */
	public void release()
	{
		MonitoredProperties preferences = IndelibleClientPreferences.getProperties();
		if (preferences != null)
			preferences.removePropertyChangeListener("com.qualatia.indelible.client.useAMPM", this);
		if (model != null)
			model.release();
	}
}
