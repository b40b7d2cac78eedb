/*
 * Keeps an interval-picker view in step with an IntervalSelectorModel. View events
 * (numberSelected, unitsSelected, dowSelected) write into the model, and property-change listeners
 * on units, amount and day of week push model values back to the view. updateNumbers decides which
 * value list and which extra selectors the view shows for a unit type. setModel must be called
 * before any other method, since the model field is only assigned there.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class IntervalSelectorController
{
	IntervalSelectorViewIF	view;
	IntervalSelectorModel		model;

	public IntervalSelectorController(IntervalSelectorViewIF inView)
	{
		view = inView;
	}
	
	public void updateDayOfWeekFromModel()
	{
		view.setDayOfWeek(model.getDayOfWeek());
	}
	public void updateAmountFromModel()
	{
		view.setSelectedValue(model.getAmount());
	}
	public void updateUnitsFromModel()
	{
		updateNumbers(model.getUnitsType());
		view.setSelectedUnitType(model.getUnitsType());		
	}

	public void setModel(IntervalSelectorModel newModel)
	{
		model = newModel;
		model.addPropertyChangeListener(IntervalSelectorModel.kUnitsPropertyName, new PropertyChangeListener ()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				updateUnitsFromModel();
			}
			
		});
		model.addPropertyChangeListener(IntervalSelectorModel.kAmountPropertyName, new PropertyChangeListener ()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				updateAmountFromModel();
			}
			
		});
		model.addPropertyChangeListener(IntervalSelectorModel.kDayOfWeekPropertyName, new PropertyChangeListener ()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				updateDayOfWeekFromModel();
			}
			
		});
		// Pushes the model's current state into the view once, because the listeners only react to
		// later changes.
		updateNumbers(model.getUnitsType());
		updateUnitsFromModel();
		updateAmountFromModel();
		updateDayOfWeekFromModel();
	}

    public void updateNumbers(int unitsType)
	{
		String[] values = model.getValuesForUnitType(unitsType);
		view.setNumbersStrings(values);
		// Starts from the blank secondary selector and replaces it only for weeks or days.
		view.showSecondarySelector(IntervalSelectorViewIF.SecondarySelectorType.kBlankSelector);
		// Minutes hide the time selector. Hours show it without the hour field. Days and weeks
		// show it in full, with days adding the start-day selector and weeks the day-of-week
		// selector.
		if (unitsType == IntervalSelectorModel.kMinutes)
			view.showTimeSelector(false);
		else
		{
			view.showTimeSelector(true);
			if (unitsType == IntervalSelectorModel.kHours)
				view.showHours(false);
			else
			{
				view.showHours(true);
				if (unitsType == IntervalSelectorModel.kWeeks)
					view.showSecondarySelector(IntervalSelectorViewIF.SecondarySelectorType.kDayOfWeekSelector);
				if (unitsType == IntervalSelectorModel.kDays)
					view.showSecondarySelector(IntervalSelectorViewIF.SecondarySelectorType.kStartDaySelector);
			}
		}
		// Re-applies the model's amount after the value list has been replaced.
		updateAmountFromModel();
	}

	public void numberSelected()
	{
		int amount = view.getSelectedValue();
		model.setAmount(amount);
	}

	public void unitsSelected()
	{
		int selectedUnitType = view.getSelectedUnitType();
		model.setUnitsType(selectedUnitType);
		// The amount goes back to 1 on a unit change; 1 is the first value in the list for every
		// unit type, while an old amount such as 30 days has no counterpart among the four week
		// values.
		model.setAmount(1);
	}

	public void dowSelected()
	{
		model.setDayOfWeek(view.getDayOfWeekSelected());
	}
}
