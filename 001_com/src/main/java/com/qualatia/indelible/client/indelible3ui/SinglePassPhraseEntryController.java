/*
 * Drives a passphrase dialog. On OK it copies the entered text into the model and asks the model
 * to verify it, then either shows a warning or records a result and dismisses the view. setModel
 * must be called before okButtonPressed.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.indelible3ui.SinglePassPhraseEntryViewIF.PassPhraseEntryResult;

public class SinglePassPhraseEntryController 
{
	SinglePassPhraseEntryModel model;
	SinglePassPhraseEntryViewIF view;
	public SinglePassPhraseEntryController(SinglePassPhraseEntryViewIF	inView)
	{
		view = inView;
	}
	
	public void setModel(SinglePassPhraseEntryModel newModel)
	{
		model = newModel;
	}


	public void okButtonPressed()
	{
		String passPhrase = view.getPassPhrase();
		// An empty entry is ignored: the warning is not touched and the dialog stays open.
		if (passPhrase.length() == 0)
			return;
		model.setPassPhrase(passPhrase.toCharArray());
		boolean passPhraseCorrect = model.checkPassPhrase();
		if (!passPhraseCorrect)
			view.showWarningMessage(true);
		else
		{
			view.showWarningMessage(false);
			view.setReturnCode(PassPhraseEntryResult.kPasswordSelected);
			view.dismiss();
		}
	}
	
	/**
	 * Clears any warning left from a failed attempt before closing with kCancelled.
	 */
	public void cancelButtonPressed()
	{
		view.showWarningMessage(false);
		view.setReturnCode(PassPhraseEntryResult.kCancelled);
		view.dismiss();
	}
}
