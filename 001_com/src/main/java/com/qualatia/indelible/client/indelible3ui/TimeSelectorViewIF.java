/*
 * Declares the hour, minute and AM/PM popups that the time-selector controller fills and reads.
 * Hours and minutes pass through as display strings and popup indexes, not as time values.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface TimeSelectorViewIF 
{

	String getHourSelectedString();

	String getMinuteSelectedString();

	void setHoursPopupItems(String[] hoursStrings);

	void setMinutesPopupItems(String[] minutesStrings);

	void setModel(TimeSelectorModel model);

	void setHoursPopupSelectedIndex(int hour);

	void setMinutesPopupSelectedIndex(int minutesIndex);

	void hideAMPMPopup(boolean hide);

	boolean amSelected();

	void setAMSelected(boolean amSelected);

	void showHours(boolean showHours);

}
