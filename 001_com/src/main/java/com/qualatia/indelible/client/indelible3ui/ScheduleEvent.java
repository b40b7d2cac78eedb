/*
 * Wraps one backup trigger, either an InitiatorEvent (shutdown, startup, volume mount) or a Date,
 * and classifies it as a ScheduleEventType from its runtime class. toString gives the display
 * text: repeating dates capitalize their own text, plain dates use a date-time pattern chosen by a
 * client preference, and initiator events use their own text. equals and hashCode combine the
 * date, the initiator and the type, so wrappers of equal underlying events compare equal.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.SystemShutdownEvent;
import com.qualatia.indelible.client.SystemStartupEvent;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.util.IntervalDate;
import com.qualatia.util.RepeatingDate;

import java.text.MessageFormat;
import java.util.Date;

public class ScheduleEvent 
{
	public enum ScheduleEventType
	{
		kSystemShutdownEvent,
		kSystemStartupEvent,
		kSourceVolumeMountedEvent,
		kDestinationVolumeMountedEvent,
		kSelectedDates,
		kInterval,
		kDaysOfWeek;
		/**
		 * Returns lower camel case names instead of the constant names. Every constant has a case
		 * now; a new constant without one would make toString return null.
		 */
		public String toString()
		{
			switch(this)
			{
			case kSystemShutdownEvent:
				return "shutdown";
			case kSystemStartupEvent:
				return "startup";
			case kDestinationVolumeMountedEvent:
				return "destMountedVolume";
			case kSourceVolumeMountedEvent:
				return "sourceMountedVolume";
			case kSelectedDates:
				return "selectedDates";
			case kInterval:
				return "interval";
			case kDaysOfWeek:
				return "daysOfWeek";
			}
			return null;
		}
	}
	private ScheduleEventType scheduleEventType;
	private Date dateEvent;
	private InitiatorEvent initiatorEvent;
	
	public ScheduleEvent(InitiatorEvent initiatorEvent)
	{
		this.initiatorEvent = initiatorEvent;
		// These are independent checks; an initiator of none of the three classes leaves the type
		// null. A mounted volume is classed as source or destination by isSourceVolume.
		if (initiatorEvent instanceof SystemShutdownEvent)
			scheduleEventType = ScheduleEventType.kSystemShutdownEvent;
		if (initiatorEvent instanceof SystemStartupEvent)
			scheduleEventType = ScheduleEventType.kSystemStartupEvent;
		if (initiatorEvent instanceof VolumeMountedEvent)
		{
			if (((VolumeMountedEvent)initiatorEvent).isSourceVolume())
				scheduleEventType = ScheduleEventType.kSourceVolumeMountedEvent;
			else
				scheduleEventType = ScheduleEventType.kDestinationVolumeMountedEvent;
		}
	}
	public ScheduleEvent(Date dateEvent)
	{
		this.dateEvent = dateEvent;
		// IntervalDate is tested first, so if it is also a RepeatingDate it still becomes
		// kInterval; any other Date counts as a selected date.
		if (dateEvent instanceof IntervalDate)
			scheduleEventType = ScheduleEventType.kInterval;
		else if (dateEvent instanceof RepeatingDate)
			scheduleEventType = ScheduleEventType.kDaysOfWeek;
		else
			scheduleEventType = ScheduleEventType.kSelectedDates;
	}
	public ScheduleEventType getEventType()
	{
		return scheduleEventType;
	}
	
	public Date getDateEvent()
	{
		return dateEvent;
	}
	
	public InitiatorEvent getInitiatorEvent()
	{
		return initiatorEvent;
	}
	
	public Object getEvent() 
	{
		// The date wins when both are set; null only when the wrapped value was null.
		if (dateEvent != null)
			return dateEvent;
		if (initiatorEvent != null)
			return initiatorEvent;
		return null;
	}
	
	public String toString()
	{
		if (dateEvent != null)
		{
			if (dateEvent instanceof RepeatingDate)
			{
				String baseStr = dateEvent.toString();
				// Upper-cases only the first character of the repeating date's own text.
				String returnString = baseStr.substring(0, 1).toUpperCase() + baseStr.substring(1);
				return returnString;
			}
			String useAMPMStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.useAMPM");
			// Only the exact value "N" selects the 24-hour pattern; a missing, empty or other
			// value gives 12-hour time with AM/PM.
			if (useAMPMStr != null && useAMPMStr.length() > 0 && useAMPMStr.equals("N"))
				return MessageFormat.format("{0,date,MMMM dd, yyyy HH:mm}", dateEvent);
			else
				return MessageFormat.format("{0,date,MMMM dd, yyyy hh:mm aa}", dateEvent);
		}
		else
			return initiatorEvent.toString();
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The usual prime-31 fold over the same three fields that equals compares, so equal
		// objects hash equally.
		result = prime * result + ((dateEvent == null) ? 0 : dateEvent.hashCode());
		result = prime * result + ((initiatorEvent == null) ? 0 : initiatorEvent.hashCode());
		result = prime * result
				+ ((scheduleEventType == null) ? 0 : scheduleEventType.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScheduleEvent other = (ScheduleEvent) obj;
		if (dateEvent == null) {
			if (other.dateEvent != null)
				return false;
		} else if (!dateEvent.equals(other.dateEvent))
			return false;
		if (initiatorEvent == null) {
			if (other.initiatorEvent != null)
				return false;
		} else if (!initiatorEvent.equals(other.initiatorEvent))
			return false;
		// Enum constants are singletons, so identity comparison is enough.
		if (scheduleEventType != other.scheduleEventType)
			return false;
		return true;
	}
	
	
}
