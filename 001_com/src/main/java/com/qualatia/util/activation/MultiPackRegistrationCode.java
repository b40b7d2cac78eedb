/*
 * Registration codes that may cover several copies or a whole site, with each subclass answering
 * isSiteLicense(). Every constructor passes its arguments unchanged to the matching
 * RegistrationCode constructor.
 */
package com.qualatia.util.activation;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * A registration code that may license more than one copy (copiesLicensed()), or a whole site.
 */
public abstract class MultiPackRegistrationCode extends RegistrationCode
{
	/**
	 * Leaves all fields to the subclass. DataBackupMultiPackRegistrationCode uses it and sets the
	 * code string and buffers itself.
	 */
	protected MultiPackRegistrationCode()
	{
		super();
	}

	public MultiPackRegistrationCode(Date createDate, byte product, int lifetime, int serialNumber, Key encryptKey) throws GeneralSecurityException
	{
		super(createDate, product, lifetime, serialNumber, encryptKey);
	}

	public MultiPackRegistrationCode(Date createDate, byte product, int lifetime, int serialNumber, byte [] encryptKey) throws GeneralSecurityException
	{
		super(createDate, product, lifetime, serialNumber, encryptKey);
	}

	public MultiPackRegistrationCode(String regCodeString, SecretKey decryptKey) throws GeneralSecurityException
	{
		super(regCodeString, decryptKey);
	}

	public MultiPackRegistrationCode(String regCodeString, byte [] decryptKey) throws GeneralSecurityException
	{
		super(regCodeString, decryptKey);
	}

	/**
	 * Only delegates to RegistrationCode.isValid, but declares it public, so callers outside the
	 * package can check a multi-pack code.
	 */
	@Override
	public boolean isValid(Date checkDate, int productCode)
	{
		return super.isValid(checkDate, productCode);
	}

	public abstract boolean isSiteLicense();
}
