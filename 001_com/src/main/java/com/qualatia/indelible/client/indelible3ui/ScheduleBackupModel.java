/*
 * Collects backup schedule entries into a list fed by four child selector models. It listens to
 * every child and appends the new value of any "selectedDate" or "selectedEvent" change. Each
 * change to the list fires "events" with false then true, and add and remove also fire a separate
 * event whose new value is the affected index. reset clears the list and then resets each child.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class ScheduleBackupModel extends IndelibleChangeModel implements PropertyChangeListener
{
	public static final String kEventAddedEventName = "eventAdded";
	public static final String kEventRemovedEventName = "eventRemoved";
	public static final String kEventsListPropertyName = "events";

	SelectedDatesModel selectedDatesModel;
	DayOfWeekSelectorModel dayOfWeekSelectorModel;
	SelectedEventsModel selectedEventsModel;
	IntervalSelectorModel intervalSelectorModel;

	/**
	 * Holds whatever values the children send as new values, unchanged and in arrival order.
	 */
	ArrayList<Object>events = new ArrayList<Object>();
	public ScheduleBackupModel()
	{
		selectedDatesModel = new SelectedDatesModel();
		dayOfWeekSelectorModel = new DayOfWeekSelectorModel();
		selectedEventsModel = new SelectedEventsModel();
		intervalSelectorModel = new IntervalSelectorModel();

		selectedDatesModel.addPropertyChangeListener(this);
		dayOfWeekSelectorModel.addPropertyChangeListener(this);
		selectedEventsModel.addPropertyChangeListener(this);
		intervalSelectorModel.addPropertyChangeListener(this);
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
	public int getNumEvents()
	{
		return events.size();
	}

	public synchronized Object[] getEvents()
	{
		Object [] returnObjects = new Object[events.size()];
		// toArray fills the presized array and returns it.
		returnObjects = events.toArray(returnObjects);
		return returnObjects;
	}

	public synchronized Object getEventAtIndex(int index)
	{
		return events.get(index);
	}

	public synchronized void removeEventAtIndex(int index)
	{
		events.remove(index);
		// The constant false/true pair always differs, so change support that drops equal old and
		// new values still delivers the event. For example, removing index 2 then fires
		// eventRemoved with -1 and 2.
		firePropertyChange(kEventsListPropertyName, false, true);
		firePropertyChange(kEventRemovedEventName, -1, index);
	}

	public synchronized void addEvent(Object newEvent)
	{
		events.add(newEvent);
		firePropertyChange(kEventsListPropertyName, false, true);
		// The index of the appended entry: a list holding 3 entries grows to 4, so the event
		// carries 3.
		firePropertyChange(kEventAddedEventName, -1, events.size() - 1);
	}

	public synchronized void resetEventsList()
	{
		events.clear();
		firePropertyChange(kEventsListPropertyName, false, true);
	}

	public void setDestinationIsCDDVD(boolean isCDVD) 
	{
		// A CD/DVD destination turns off the destination-mount event option, which is why the flag
		// is negated.
		selectedEventsModel.setDestinationMountEventPossible(this, !isCDVD);
	}

	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Two independent checks; property names from the children other than these two are
		// ignored.
		if (evt.getPropertyName().equals("selectedDate"))
			addEvent(evt.getNewValue());
		if (evt.getPropertyName().equals("selectedEvent"))
			addEvent(evt.getNewValue());
	}
	public void scheduleFinished() 
	{
		firePropertyChange("scheduleFinished", false, true);
	}
	public void reset() 
	{
		resetEventsList();
		selectedDatesModel.reset();
		dayOfWeekSelectorModel.reset();
		selectedEventsModel.reset();
		intervalSelectorModel.reset();
	}
}
