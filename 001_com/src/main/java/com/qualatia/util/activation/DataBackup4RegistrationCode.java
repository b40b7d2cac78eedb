package com.qualatia.util.activation;

import java.util.Date;

/**
 * A version 4 serial number: XXXXX-XXXXX-XXXXX-XXXXX-XXXXX. These are checked only by the
 * vendor's native checker, which is not part of this program, so the format is checked and
 * isValid() is false for every code.
 */
public class DataBackup4RegistrationCode extends RegistrationCode
{
	protected static final int kSNLength = 29;
	private String serialNumber;

	/**
	 * Throws IllegalArgumentException if serialNumber is not in the serial number format.
	 */
	public DataBackup4RegistrationCode(String serialNumber)
	{
		super();
		if (serialNumber.length() != kSNLength)
			throw new IllegalArgumentException("Serial number must be " + kSNLength + " characters in length");
		if (serialNumber.charAt(5) != '-' || serialNumber.charAt(11) != '-' || serialNumber.charAt(17) != '-' || serialNumber.charAt(23) != '-')
			throw new IllegalArgumentException("Serial number must be of format XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
		this.serialNumber = serialNumber;
		decryptedProperly = false;
	}

	@Override
	protected boolean isValid(Date checkDate, int productCode)
	{
		return false;
	}

	@Override
	public int getRegCodeLength()
	{
		return kSNLength;
	}

	@Override
	public int getFieldSize(int fieldNum)
	{
		return 5;
	}

	@Override
	public String toString()
	{
		return serialNumber;
	}
}
