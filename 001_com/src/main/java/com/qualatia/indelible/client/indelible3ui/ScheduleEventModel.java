/*
 * Backs the dialog that builds one schedule event, holding a sub-model for each kind of event
 * (selected dates, days of week, interval, and system or volume events) and the kind now shown.
 * setScheduleEvent loads an existing event into the matching sub-model and switches the type;
 * getEvent builds a new event only from the sub-model the current type selects, so values left in
 * the other sub-models are ignored. Type changes fire eventType with the old and new values.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.indelible3ui.ScheduleEventViewIF.DisplayedEventType;
import com.qualatia.util.IntervalDate;
import com.qualatia.util.RepeatingDate;

public class ScheduleEventModel extends IndelibleChangeModel
{
	private SelectedDatesModel selectedDatesModel;
	private DayOfWeekSelectorModel dayOfWeekSelectorModel;
	private SelectedEventsModel selectedEventsModel;
	private IntervalSelectorModel intervalSelectorModel;
	private DisplayedEventType eventType;
	public static final String kEventTypeSetPropertyName = "eventType";
	
	public ScheduleEventModel()
	{
		selectedDatesModel = new SelectedDatesModel();
		dayOfWeekSelectorModel = new DayOfWeekSelectorModel();
		selectedEventsModel = new SelectedEventsModel();
		intervalSelectorModel = new IntervalSelectorModel();
		// A new dialog starts on the selected dates type.
		eventType = DisplayedEventType.kSelectedDates;
	}
	
	public void setDestinationIsCDDVD(boolean isCDVD)
	{
		// A CD/DVD destination turns off the destination-mount event option in the events
		// sub-model.
		selectedEventsModel.setDestinationMountEventPossible(this, !isCDVD);
		
	}
	
	public void setScheduleEvent(ScheduleEvent scheduleEvent)
	{
		if (scheduleEvent != null)
		{
			// The four system and volume event kinds all map to the one selected-events type; any
			// other kind, or a null event, leaves the model as it is.
			switch(scheduleEvent.getEventType())
			{
			case kDaysOfWeek:
				dayOfWeekSelectorModel.setDate((RepeatingDate)scheduleEvent.getDateEvent());
				setEventType(DisplayedEventType.kDaysOfWeek);
				break;
			case kInterval:
				intervalSelectorModel.setDate((IntervalDate)scheduleEvent.getDateEvent());
				setEventType(DisplayedEventType.kInterval);
				break;
			case kSelectedDates:
				selectedDatesModel.setDate(scheduleEvent.getDateEvent());
				setEventType(DisplayedEventType.kSelectedDates);
				break;
			case kDestinationVolumeMountedEvent:
			case kSourceVolumeMountedEvent:
			case kSystemShutdownEvent:
			case  kSystemStartupEvent:
				selectedEventsModel.setEvent(scheduleEvent.getInitiatorEvent());
				setEventType(DisplayedEventType.kSelectedEvents);
				break;
			default:
				break;
			}
		}

	}
	
	public void setEventType(DisplayedEventType eventType)
	{
		setEventType(this, eventType);
	}
	/**
	 * The source becomes the origin of the fired event; the one-argument form passes this model.
	 */
	public void setEventType(Object source, DisplayedEventType eventType)
	{
		DisplayedEventType oldEventType = this.eventType;
		this.eventType = eventType;
		firePropertyChange(source, kEventTypeSetPropertyName,  oldEventType, eventType);
	}
	
	public DisplayedEventType getEventType()
	{
		return eventType;
	}
	
	public ScheduleEvent getEvent()
	{
		ScheduleEvent returnEvent = null;
		switch(eventType)
		{
		case kDaysOfWeek:
			returnEvent = new ScheduleEvent(dayOfWeekSelectorModel.getDate());
			break;
		case kInterval:
			returnEvent = new ScheduleEvent(intervalSelectorModel.getIntervalDate());
			break;
		case kSelectedDates:
			returnEvent = new ScheduleEvent(selectedDatesModel.getDate());
			break;
		case kSelectedEvents:
			returnEvent = new ScheduleEvent(selectedEventsModel.getEvent());
			break;
		default:
			break;
		
		}
		return returnEvent;
	}

	public SelectedDatesModel getSelectedDatesModel()
	{
		return selectedDatesModel;
	}

	public DayOfWeekSelectorModel getDayOfWeekSelectorModel()
	{
		return dayOfWeekSelectorModel;
	}

	public SelectedEventsModel getSelectedEventsModel()
	{
		return selectedEventsModel;
	}

	public IntervalSelectorModel getIntervalSelectorModel()
	{
		return intervalSelectorModel;
	}
	
	

}
