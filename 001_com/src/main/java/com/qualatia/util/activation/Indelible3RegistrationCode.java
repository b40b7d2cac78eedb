package com.qualatia.util.activation;

/**
 * A version 3 registration code: XXXX-XXXX-XXXX-XXXX-XXXX, base 34, DES encrypted. The vendor's
 * decryption key is not part of this program, so the code is only parsed, never decrypted, and
 * isValid() is false for every code.
 */
public class Indelible3RegistrationCode extends RegistrationCode
{
	/**
	 * Throws IllegalArgumentException if regCodeString is not in the code format.
	 */
	public Indelible3RegistrationCode(String regCodeString)
	{
		super();
		this.regCodeString = regCodeString.toUpperCase();
		encrypted = convertFromRegCodeString(this.regCodeString);
		decrypted = new byte[kRegCodeBufLen];
		decryptedProperly = false;
	}
}
