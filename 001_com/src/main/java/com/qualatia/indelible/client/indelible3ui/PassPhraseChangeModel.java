/*
 * Holds a passphrase change: the old and new passphrases as char arrays, their hints, and the old
 * encryption keys used to check the old one. The getters and setPassPhrase work on copies, so
 * callers never share the stored arrays, and setPassPhrase fires passPhraseSet. The old passphrase
 * array is zeroed when setOldPassphrase replaces it, and finalize zeroes both arrays.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.logging.ErrorLogMessage;

import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

public class PassPhraseChangeModel extends IndelibleChangeModel
{
	private EncryptionKeys oldEncryptionKeys;
	private char [] passPhrase;
	private char [] oldPassPhrase;
	private String oldHint;
	private String hint;
	private ExecutorControl executorControl;
	
	public String getOldHint()
	{
		return oldHint;
	}

	public void setOldHint(String oldHint)
	{
		this.oldHint = oldHint;
	}

	public PassPhraseChangeModel()
	{

	}
	
	/**
	 * Only valid after setPassPhrase; before that the field is null.
	 */
	public char[] getPassPhrase()
	{
		return passPhrase.clone();
	}

	public char[] getOldPassPhrase()
	{
		return oldPassPhrase.clone();
	}
	
	public void setPassPhrase(char[] newPassPhrase)
	{
		passPhrase = newPassPhrase.clone();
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
		if (passPhrase != null)
			for (int i = 0; i < passPhrase.length; i++)
				passPhrase[i] = 0;
		if (oldPassPhrase != null)
			for (int i = 0; i < oldPassPhrase.length; i++)
				oldPassPhrase[i] = 0;
	}

	/**
	 * Checks the text against the old keys, zeroes the previous old passphrase, then stores the
	 * text on success or null on failure. Any exception, including one from keys never set, is
	 * logged and reported as false.
	 */
	public boolean setOldPassphrase(String oldPassPhraseStr)
	{
		PBEKeySpec checkSpec = new PBEKeySpec(oldPassPhraseStr.toCharArray());
		try
		{
			boolean success = oldEncryptionKeys.checkPassPhrase(checkSpec);
			if (oldPassPhrase != null)
				for (int i = 0; i < oldPassPhrase.length; i++)
					oldPassPhrase[i] = 0;
			if (success)
				oldPassPhrase = oldPassPhraseStr.toCharArray();
			else
				oldPassPhrase = null;
			
			return success;
		} catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return false;
	}

	public void setOldEncryptionKeys(
			EncryptionKeys oldEncryptionKeys)
	{
		this.oldEncryptionKeys = oldEncryptionKeys;
	}

	protected void setExecutorControl(ExecutorControl executorControl)
	{
		this.executorControl = executorControl;
	}

}
