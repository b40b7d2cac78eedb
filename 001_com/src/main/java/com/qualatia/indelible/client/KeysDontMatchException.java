package com.qualatia.indelible.client;

import java.io.File;

/**
 * The encryption keys of a destination are not the ones stored in its key file.
 */
public class KeysDontMatchException extends Exception
{
	static final long serialVersionUID = 1L;

	public KeysDontMatchException(File keyFile)
	{
		super("Encryption keys do not match the keys in " + keyFile);
	}
}
