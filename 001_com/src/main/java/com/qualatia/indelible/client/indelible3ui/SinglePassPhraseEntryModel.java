/*
 * Stores a passphrase as a char array and checks it against a set of EncryptionKeys. The array is
 * copied both on the way in and on the way out, so callers never hold the stored one. The stored
 * copy is zeroed in finalize.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.EncryptionKeys;

import javax.crypto.spec.PBEKeySpec;

public class SinglePassPhraseEntryModel extends IndelibleChangeModel 
{
	char [] passPhrase;
	
	EncryptionKeys checkKeys;
	
	public char[] getPassPhrase() 
	{
		return passPhrase.clone();
	}
	
	public void setPassPhrase(char[] newPassPhrase)
	{
		passPhrase = newPassPhrase.clone();
		// Fires with an old value of false and a new value of true on every set, so the two values
		// always differ even when the same text is entered again.
		firePropertyChange("passPhraseSet", false, true);
	}
	
	@Override
	public void finalize() 
	{
		// Clear out the passphrase before it gets garbage collected
		for(int passPhraseIndex = 0; passPhraseIndex < passPhrase.length; passPhraseIndex++)
			passPhrase[passPhraseIndex] = 0;
	}
	
	public void setCheckKeys(EncryptionKeys newCheckKeys)
	{
		checkKeys = newCheckKeys;
	}

	/**
	 * Any exception from the check counts as a wrong passphrase, including the
	 * NullPointerException raised when setCheckKeys was never called.
	 */
	public boolean checkPassPhrase()
	{
		PBEKeySpec passPhraseSpec = new PBEKeySpec(getPassPhrase());
		boolean returnVal;
		try
		{
			returnVal = checkKeys.checkPassPhrase(passPhraseSpec);
		} catch (Exception e)
		{
			returnVal = false;
		}
		return returnVal;
	}
}
