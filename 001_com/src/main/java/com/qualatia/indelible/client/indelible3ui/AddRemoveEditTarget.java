/*
 * Receives add, remove and edit actions on the current selection, each given a numXInsets value.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface AddRemoveEditTarget 
{
	public void addSelected(int numXInsets);
	public void removeSelected(int numXInsets);
	public void editSelected(int numXInsets);

}
