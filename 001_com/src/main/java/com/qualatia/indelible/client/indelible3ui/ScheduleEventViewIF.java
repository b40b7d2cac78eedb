/*
 * Declares the schedule event dialog view, which reports and sets the displayed event type and
 * shows the screen for a type, and defines that type with a fixed integer code for each constant.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleEventViewIF
{	public enum DisplayedEventType
	{
		kSelectedDates(0),
		kInterval(1),
		kSelectedEvents(2),
		kDaysOfWeek(3);
		
		private int eventTypeNum;
		
		DisplayedEventType(int eventTypeNum)
		{
			this.eventTypeNum = eventTypeNum;
		}
		
		public int getIntValue()
		{
			return eventTypeNum;
		}
		
		/**
		 * Maps the codes 0 to 3 back to their constants, e.g. 2 gives kSelectedEvents; any other
		 * number throws IllegalArgumentException.
		 */
		public static DisplayedEventType getEnumForInt(int displayedEventTypeNum)
		{
			switch(displayedEventTypeNum)
			{
			case 0:
				return kSelectedDates;
			case 1:
				return kInterval;
			case 2:
				return kSelectedEvents;
			case 3:
				return kDaysOfWeek;				
			default:
				throw new IllegalArgumentException("Unknown schedule event type num "+displayedEventTypeNum);
			}
		}
	}
	public abstract DisplayedEventType getDisplayedEventType();

	public abstract void setDisplayedEventType(DisplayedEventType eventTypeSetProperty);

	public abstract void showScreenForEventType(DisplayedEventType newType);

}
