/*
 * View of seven day buttons whose pressed states the controller reads and sets by index.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DayOfWeekSelectorViewIF 
{
	public abstract boolean buttonState(int buttonNum);

	public abstract void setModel(DayOfWeekSelectorModel dayOfWeekSelectorModel);

	public abstract void setButtonState(int dayOfWeek, boolean selected);
}
