/*
 * Connects a native interval-selector panel to its controller. UI callbacks (add button, number,
 * units, day of week) go to the controller, while the getters and setters read and write the
 * native popups. After the NIB loads, awakeFromNib fetches the embedded time and start-day
 * selector views. setModel must come after that, because it gives each sub-selector its part of
 * the model before handing the whole model to the controller.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.DaySelectorViewIF;
import com.qualatia.indelible.client.databackup.IntervalSelectorController;
import com.qualatia.indelible.client.databackup.IntervalSelectorModel;
import com.qualatia.indelible.client.databackup.IntervalSelectorViewIF;
import com.qualatia.indelible.client.databackup.TimeSelectorViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.IntervalSelectorNativeView;

public class IntervalSelectorView implements IntervalSelectorViewIF
{
	public TimeSelectorViewIF timeSelector;
	public DaySelectorViewIF startDaySelector;

	IntervalSelectorController controller;
	IntervalSelectorModel model;
	IntervalSelectorNativeView nativeView;

    public IntervalSelectorView(IntervalSelectorNativeView nativeView)
    {
    	this.nativeView = nativeView;
	    // The controller is built with this view so it can call back into the setters below.
	    controller = new IntervalSelectorController(this);
	}
 
    /*
     * Called when the NIB file is loaded.
     */
    public void awakeFromNib()
	{
	    timeSelector =  nativeView.getTimeSelectorNativeView().getTimeSelectorView();
	    startDaySelector = nativeView.getDaySelectorNativeView().getDaySelectorView();
	}
	public void addButtonPressed()
    {
		controller.addButtonPressed();
    }
	
	public void numberSelected()
	{
		controller.numberSelected();
	}
	
	public void unitsSelected()
	{
		controller.unitsSelected();
	}
	
	public int getSelectedUnitType()
	{
		return nativeView.getSelectedUnitType();
	}
	
	public void setSelectedUnitType(int newUnit)
	{
		nativeView.setSelectedUnitType(newUnit);
	}
	
	/**
	 * Reads the number popup's selected title and parses it as decimal, so a title of "15" gives
	 * 15; a non-numeric title makes Integer.parseInt throw NumberFormatException.
	 */
	public int getSelectedValue()
	{
		return Integer.parseInt(nativeView.getNumberPopupSelectedItem());
	}
	
	public void setSelectedValue(int value)
	{
		nativeView.setSelectedValue(Integer.toString(value));
	}
	
	public void setModel(IntervalSelectorModel newModel)
	{
		model = newModel;
		timeSelector.setModel(model.getTimeSelectorModel());
		startDaySelector.setModel(model.getStartDaySelectorModel());
		controller.setModel(model);
	}
	
	public void setNumbersPopupStrings(String [] values)
	{
		nativeView.setNumbersPopupStrings(values);
	}
	
	public void setUnitsPopupStrings(String [] unitStrings)
	{
		nativeView.setUnitsPopupStrings(unitStrings);
	}
	
	public void showTimeSelector(boolean show)
	{
		nativeView.showTimeSelector(show);
	}
	public void showHours(boolean show)
	{
		timeSelector.showHours(show);
		// The AM/PM popup is touched only when the time model uses a 12-hour clock, and it is
		// hidden exactly when hours are hidden; setModel must have run first, or model is null
		// here.
		if (model.getTimeSelectorModel().getUseAMPM())
			timeSelector.hideAMPMPopup(!show);
	}
	public void showSecondarySelector(int selector)
	{
		// The selector number is passed to the native side as its decimal string, so 2 becomes
		// "2".
		nativeView.showSecondarySelector(Integer.toString(selector));
	}
	
	public void dowSelected()
	{
		controller.dowSelected();
	}
    public int getDayOfWeekSelected()
    {
    	return nativeView.getDayOfWeekSelected();
    }
	
		// Selects the given value in the DOW popup button
		
		public void setDayOfWeek(int dayOfWeek)
		{
			nativeView.setDayOfWeek(dayOfWeek);
		}

}
