/*
 * Handles a new-passphrase entry dialog: an empty first entry is ignored, and differing entries
 * show the warning. Equal entries store the passphrase and hint in the model and dismiss with
 * kPasswordSelected, while cancel dismisses with kCancelled.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PassPhraseEntryController implements PropertyChangeListener
{
	PassPhraseEntryViewIF view;
	PassPhraseEntryModel model;
	
	public PassPhraseEntryController(PassPhraseEntryViewIF inView) 
	{
		view = inView;
		view.showPassPhraseWarning(false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	public void setButtonPressed() 
	{
		String passPhrase1 = view.getPassPhrase1();
		String passPhrase2 = view.getPassPhrase2();
		if (passPhrase1.length() == 0)
			return;
		// The flag is true when the two entries differ, which is the case that shows the warning.
		boolean passPhrasesMatch = !passPhrase1.equals(passPhrase2);
		
		if (passPhrasesMatch)
		{
			view.showPassPhraseWarning(true);
		}
		else
		{
			view.showPassPhraseWarning(false);
			model.setPassPhrase(passPhrase1.toCharArray());
			model.setHint(view.getHint());
			view.setReturnCode(PassPhraseEntryViewIF.PassPhraseReturnCode.kPasswordSelected);
			view.dismiss();
		}
	}
	
	public void cancelButtonPressed()
	{
		view.setReturnCode(PassPhraseEntryViewIF.PassPhraseReturnCode.kCancelled);
		view.showPassPhraseWarning(false);
		view.dismiss();
	}

	public void setModel(PassPhraseEntryModel newModel)
	{
		model = newModel;
	}
	
}
