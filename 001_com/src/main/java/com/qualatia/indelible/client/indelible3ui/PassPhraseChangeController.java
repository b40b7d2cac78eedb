/*
 * Validates a passphrase change dialog: the first new entry must be non-empty, the two new entries
 * must be equal, and the old passphrase must pass the model's check. Both warnings are refreshed
 * on each attempt, and only when both checks pass are the passphrase and hint stored and the
 * dialog dismissed with kPasswordSelected. setModel must come before setButtonPressed, and it also
 * shows the old hint.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PassPhraseChangeController implements PropertyChangeListener
{
	PassPhraseChangeViewIF view;
	PassPhraseChangeModel model;
	
	public PassPhraseChangeController(PassPhraseChangeViewIF inView) 
	{
		view = inView;
		view.showPassPhraseWarning(false);
		view.showOldPassPhraseWarning(false);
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
		// The old passphrase is checked even when the new entries differ, so both warnings can
		// show at once.
		boolean oldPassPhraseCorrect = model.setOldPassphrase(view.getOldPassPhrase());
		boolean passPhrasesMatch = passPhrase1.equals(passPhrase2);
		
		view.showPassPhraseWarning(!passPhrasesMatch);
		view.showOldPassPhraseWarning(!oldPassPhraseCorrect);
		
		if (oldPassPhraseCorrect && passPhrasesMatch)
		{
			model.setPassPhrase(passPhrase1.toCharArray());
			model.setHint(view.getHint());
			view.setReturnCode(PassPhraseChangeViewIF.PassPhraseChangeReturnCode.kPasswordSelected);
			view.dismiss();
		}
	}
	
	public void cancelButtonPressed()
	{
		view.setReturnCode(PassPhraseChangeViewIF.PassPhraseChangeReturnCode.kCancelled);
		view.showPassPhraseWarning(false);
		view.dismiss();
	}

	public void setModel(PassPhraseChangeModel model)
	{
		this.model = model;
		view.setOldHintText(model.getOldHint());
	}
	
}
