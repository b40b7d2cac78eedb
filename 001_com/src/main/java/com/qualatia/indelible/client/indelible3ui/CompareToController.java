/*
 * Links the compare-to dialog with CompareToModel. The compare button stays disabled until the
 * listener added in setModel sees a non-null selection. Pressing compare copies the dialog's
 * compare-data flag into the model, closes the dialog and starts the compare. The completion
 * callbacks are re-posted to the UI thread: success hands CompareInfo to the shared results model
 * and opens the results dialog, and failure shows an error alert. setModel must be called before
 * compareButtonPressed, which uses model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.async.AsyncCompletion;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CompareToController
{
    private CompareToDialogIF view;
    private CompareToModel model;
    
    public CompareToController(CompareToDialogIF view)
    {
        this.view = view;
        // Starts disabled because no item is selected yet.
        view.enableCompareToButton(false);
    }
    /*
     * Called when the compare button is pressed.  Dismisses the view and starts the compare process off.
     */

    public void compareButtonPressed()
    {
        model.setCompareData(view.getCompareData());
        view.dismiss();
        // The callbacks run on the model's background thread, so each one hands work to a method
        // that posts it to the UI thread.
        model.runCompare(new AsyncCompletion<CompareInfo, Void>(){
			@Override
			public void failed(Throwable exc, Void attachment) {
				compareStartFailed(exc);
			}
			@Override
			public void completed(CompareInfo result, Void attachment) {
				compareStartCompleted(result);
			}
        	
        });
    }
    
    public void compareStartCompleted(final CompareInfo compareInfo)
    {
    	MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
    	{
			@Override
			public void runTrapped() {
				MVCFactory.getMVCFactory().getCompareResultsModel().setCompareInfo(compareInfo);
				MVCFactory.getMVCFactory().showCompareResultsDialog();
			}
    		
    	});
    }
    
    public void compareStartFailed(Throwable exc)
    {
    	MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable() {
			@Override
			public void runTrapped() {
				// Falls back to toString when the exception has no localized message, so the alert
				// never shows a null text.
				MVCFactory.getMVCFactory().runErrorAlert(Internationalization.__("Compare failed"), exc.getLocalizedMessage() != null ? exc.getLocalizedMessage() : exc.toString());
			}
    		
    	});
    }
    
    /*
     * Called when the cancel button is pressed.  Dismisses the view and does nothing else
     */
    
    public void cancelButtonPressed()
    {
        view.dismiss();
    }

    public void setModel(CompareToModel model)
    {
        this.model = model;
        // Keeps the compare button in step with the selector: enabled only while something is
        // selected.
        model.getSelectorModel().addPropertyChangeListener("selected", new PropertyChangeListener()
        {

            public void propertyChange(PropertyChangeEvent evt)
            {
                if (CompareToController.this.model.getSelectorModel().getSelected() != null)
                    CompareToController.this.view.enableCompareToButton(true);
                else
                    CompareToController.this.view.enableCompareToButton(false);
            }
        });
    }

}
