/*
 * Keeps a CD/DVD destination options view and its model in step both ways. setModel first hands
 * MVCFactory.runOnUIThread a runnable that copies six model values into the view. It then
 * registers one listener per property, so later model changes are pushed to the view. The button
 * and field handlers go the other way: they read the view and write the model, with this
 * controller as the source. setModel must be called before any handler, since each handler
 * dereferences model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.util.IgnoreSourcePropertyChangeAdapter;

import java.beans.PropertyChangeEvent;

public class CDDVDDestinationSelectorController 
{
    private CDDVDDestinationSelectorViewIF view;
    private CDDVDDestinationSelectorModel model;

    public CDDVDDestinationSelectorController(CDDVDDestinationSelectorViewIF inView)
    {
        view = inView;
    }
    
    public void setModel(CDDVDDestinationSelectorModel inModel)
    {
        model = inModel;
        // Copies the current state once, so the view reflects values set before the listeners
        // exist; the listeners below only cover later changes.
        MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){
        	@Override
        	public void runTrapped()
        	{
        		view.selectMultiSessionButton(model.isMultiSession());
        		view.selectSplitLargeFilesButton(model.isSplitLargeFiles());
        		view.selectUseMediaInDriveButton(model.isUseMediaInDrive());
        		view.setNumberOfCopiesStr(model.getNumCopies());
        		view.selectPrestageDataButton(model.isPrestageData());
        		view.enablePrestageDataButton(model.isPrestageChangeable());
        	}
        });
        // Each adapter is built with this controller, the same object the handlers below pass as
        // source to the model setters. Each listener rereads the model getter instead of using the
        // event's new value.
        model.addPropertyChangeListener(model.kMultiSessionPropertyName,
                new IgnoreSourcePropertyChangeAdapter(this)
                {

                    @Override
                    protected void handlePropertyChange(PropertyChangeEvent evt)
                    {
                        view.selectMultiSessionButton(model.isMultiSession());

                    }
                    
                }
                );
        model.addPropertyChangeListener(model.kSplitLargeFilesPropertyName,
                new IgnoreSourcePropertyChangeAdapter(this)
                {

                    @Override
                    protected void handlePropertyChange(PropertyChangeEvent evt)
                    {
                        view.selectSplitLargeFilesButton(model.isSplitLargeFiles());

                    }
                    
                }
                );
        model.addPropertyChangeListener(model.kUseMediaInDrivePropertyName,
                new IgnoreSourcePropertyChangeAdapter(this)
                {

                    @Override
                    protected void handlePropertyChange(PropertyChangeEvent evt)
                    {
                        view.selectUseMediaInDriveButton(model.isUseMediaInDrive());

                    }
                    
                }
                );
        model.addPropertyChangeListener(model.kPrestageDataPropertyName,
                new IgnoreSourcePropertyChangeAdapter(this)
                {

                    @Override
                    protected void handlePropertyChange(PropertyChangeEvent evt)
                    {
                        view.selectPrestageDataButton(model.isPrestageData());

                    }
                    
                }
                );
        model.addPropertyChangeListener(model.kNumCopiesPropertyName,
                new IgnoreSourcePropertyChangeAdapter(this)
                {

                    @Override
                    protected void handlePropertyChange(PropertyChangeEvent evt)
                    {
                        view.setNumberOfCopiesStr(model.getNumCopies());

                    }
                    
                }
                );
        // prestageChangeable drives whether the prestage button is enabled, not whether it is
        // selected.
        model.addPropertyChangeListener(model.kPrestageChangeablePropertyName,
        		new IgnoreSourcePropertyChangeAdapter(this)
        		{

					@Override
					protected void handlePropertyChange(PropertyChangeEvent evt) 
					{
						view.enablePrestageDataButton(model.isPrestageChangeable());						
					}
        			
        		}
        		);
    }

	/**
	 * Hides the prestage button when the alwaysPrestage preference begins with Y in any case. For
	 * example, "yes" becomes "YES" and hides it, while a missing property or "No" shows it. The
	 * model's prestage value is not touched here.
	 */
	public void show() 
	{
		String alwaysPrestageString = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.alwaysPrestage");
		if (alwaysPrestageString != null && alwaysPrestageString.toUpperCase().startsWith("Y"))
			view.hidePrestageButton(true);
		else
			view.hidePrestageButton(false);
			
	}

	public void multipleSessionsButtonPressed() 
	{
		model.setMultiSession(this, view.multipleSessionsButtonSelected());		
	}

	public void splitLargeFilesButtonPressed() 
	{
		model.setSplitLargeFiles(this, view.splitLargeFilesButtonSelected());		
	}

	public void useMediaInDriveButtonPressed() 
	{
		model.setUseMediaInDrive(this, view.useMediaInDriveButtonSelected());				
	}

	/**
	 * The view already returns an int, so nothing is parsed here, and whatever value it returns
	 * goes to the model unchecked.
	 */
	public void numCopiesFieldChanged() 
	{
		int newNumCopies = view.getNumberOfCopiesStr();
		model.setNumCopies(this, newNumCopies);		
	}

	public void prestageDataButtonPressed() 
	{
		model.setPrestageData(this, view.prestageDataButtonSelected());						
	}

}
