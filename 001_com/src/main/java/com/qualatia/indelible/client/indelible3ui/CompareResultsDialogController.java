/*
 * Drives a compare results dialog from the compare model held by the dialog model. Changes to
 * isComparing toggle the progress spinner, and changes to numItemsScanned rewrite the progress
 * text.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

public class CompareResultsDialogController
{
	private CompareResultsDialogModel model;
	private CompareResultsDialogIF view;
	
	public CompareResultsDialogController(CompareResultsDialogIF view)
	{
		this.view = view;
	}
	
	public void finishedButtonPressed() 
	{
		view.dismiss();
		model.removeAllListeners();
	}
	
	public void setModel(CompareResultsDialogModel model)
	{
		this.model = model;
		model.getCompareModel().addPropertyChangeListener("isComparing", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateSpinner();				
			}
			
		});
		
		model.getCompareModel().addPropertyChangeListener("numItemsScanned", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateCompareProgress();				
			}
			
		});
		
		// Sets the initial spinner state and clears the progress text once, since the listeners
		// only react to later changes.
		MVCFactory.getMVCFactory().runOnUIThread(
				new TrappedRunnable()
				{

					@Override
					protected void runTrapped() throws Exception 
					{
						updateSpinner();
						view.setCompareProgressText("");
					}
					
				}
				);
	}

	public void updateSpinner()
	{
		view.showProgressSpinner(model.getCompareModel().isComparing());
	}
	public void updateCompareProgress()
	{
		// Fills the pattern returned by Internationalization.__ with the scanned and different
		// counts; with 120 and 3, the untranslated pattern gives "Scanned: 120 Different: 3". The
		// different count is only reread when numItemsScanned changes.
		String compareProgressMessage = MessageFormat.format(Internationalization.__("Scanned: {0} Different: {1}"), 
				model.getCompareModel().getNumItemsScanned(), 
				model.getCompareModel().getNumItemsDifferent());
		view.setCompareProgressText(compareProgressMessage);
	}
}
