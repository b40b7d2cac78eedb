/*
 * Defines a compare results dialog that can be displayed, given a model, dismissed, and updated
 * with spinner and progress text.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface CompareResultsDialogIF
{

	public void display();

	public void setModel(CompareResultsDialogModel model);

	public void dismiss();
	
	public void showProgressSpinner(boolean doShow);
	
	public void setCompareProgressText(String compareProgressText);

}
