/*
 * Contract for a view that displays a SelectedDatesModel.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface SelectedDatesViewIF 
{

	public abstract void setModel(SelectedDatesModel model);

}
