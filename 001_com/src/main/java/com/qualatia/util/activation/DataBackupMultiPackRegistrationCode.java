package com.qualatia.util.activation;

import java.security.GeneralSecurityException;

/**
 * A multi-copy registration code in the XXXX-XXXX-XXXX-XXXX-XXXX format (base 34, DES
 * encrypted). The vendor's decryption key is not part of this program, so the code is only
 * parsed, never decrypted: isValid() is false, and no copy count or site licence can be read
 * from it.
 */
public class DataBackupMultiPackRegistrationCode extends MultiPackRegistrationCode
{
	/**
	 * Throws IllegalArgumentException if regCodeString is not in the code format.
	 */
	public DataBackupMultiPackRegistrationCode(String regCodeString) throws GeneralSecurityException
	{
		super();
		this.regCodeString = regCodeString.toUpperCase();
		encrypted = convertFromRegCodeString(this.regCodeString);
		decrypted = new byte[kRegCodeBufLen];
		decryptedProperly = false;
	}

	@Override
	public boolean isSiteLicense()
	{
		return false;
	}
}
