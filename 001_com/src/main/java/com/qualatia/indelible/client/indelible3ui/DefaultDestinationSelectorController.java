/*
 * Handles a dialog's set and cancel buttons. Set asks the model to store the default from its
 * current selection and reports success to the view; cancel reports failure. Both then dismiss the
 * view, and initWindow resets the model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

public class DefaultDestinationSelectorController
{
	DefaultDestinationSelectorViewIF view;
	DefaultDestinationSelectorModel model;
	
	public DefaultDestinationSelectorController(DefaultDestinationSelectorViewIF inView)
	{
		this.view = inView;
	}

	public void setButtonPressed() 
	{
		// Success is assumed first and overwritten with false if either caught exception occurs.
		// Dismissal follows in both cases.
		view.setReturnVal(true);
		
		try {
			model.setDefaultFromVDModel();
		} catch (IOException e) 
		{
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			view.setReturnVal(false);
		} catch (UserNotFoundException e) {
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			view.setReturnVal(false);
		}
		view.dismiss();
	}
	public void cancelButtonPressed() 
	{
		
		view.setReturnVal(false);
		view.dismiss();		
	}
	public void setModel(DefaultDestinationSelectorModel model)
	{
		this.model = model;
	}
	public void initWindow() 
	{
		model.reset();
	}
}
