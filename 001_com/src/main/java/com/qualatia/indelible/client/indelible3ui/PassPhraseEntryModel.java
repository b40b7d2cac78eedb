/*
 * Holds a pass phrase and its hint, handing out copies of the phrase and zeroing the stored
 * characters when finalized.
 */
package com.qualatia.indelible.client.indelible3ui;

public class PassPhraseEntryModel extends IndelibleChangeModel
{
	char [] passPhrase;
	String	hint;
	public char[] getPassPhrase()
	{
		return passPhrase.clone();
	}

	public void setPassPhrase(char [] newPassPhrase)
	{
		passPhrase = newPassPhrase.clone();
		// Listeners learn of the change through passPhraseSet; the phrase itself is not carried by
		// the event.
		firePropertyChange("passPhraseSet", false, true);
	}
	public String getHint()
	{
		return hint;
	}

	public void setHint(String hint)
	{
		this.hint = hint;
	}
	
	@Override
	public void finalize()
	{
		for (int i = 0; i < passPhrase.length; i++)
			passPhrase[i] = 0;
	}
}
