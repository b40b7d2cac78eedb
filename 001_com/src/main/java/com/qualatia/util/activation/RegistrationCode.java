/*
 * Builds and parses 13-byte registration codes that carry a creation date, a product byte, a
 * lifetime in days and a serial number. Bytes 0-7 (date, product, lifetime, serial) are
 * DES-encrypted, bytes 8-11 repeat the serial in clear, and byte 12 holds the product in its top
 * five bits. Creating a code fills the buffer and encrypts it, while parsing decrypts it and
 * checks the clear copies against the decrypted ones. Users see the buffer as 20 base-34 digits in
 * dash-separated groups of four, and isValid applies the product and lifetime checks for a given
 * date.
 */
package com.qualatia.util.activation;

import com.qualatia.util.BitTwiddle;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The RegistrationCode class is a coded string that contains serial number and date information for activation
 */

public class RegistrationCode {
	String regCodeString;
	/**
	 * encrypted is the form shown to users; decrypted holds the same 13 bytes with the first eight
	 * in clear.
	 */
	byte [] encrypted, decrypted;
	byte product;
	int lifetime;
	/**
	 * False when the string has the wrong length or the clear and decrypted copies disagree, and
	 * then isValid always fails.
	 */
	boolean decryptedProperly;
	int serialNumber;
	
	/**
	 * The year is stored as an offset from 2003 in seven bits and the day of year in nine bits.
	 */
	int yearGenerated, dayOfYearGenerated;
	static final int kEncryptedDateOffset			= 0;
	static final int kEncryptedProductCodeOffset	= 2;
	static final int kEncryptedLifetimeOffset		= 3;
	static final int kEncryptedSerialNumberOffset	= 4;
	static final int kClearSerialNumberOffset		= 8;
	static final int kClearProductCodeOffset		= 12;
	
	static final int kRegCodeBufLen = 13;
	static final int kEncryptedSectionLen = 8;
	
	protected RegistrationCode()
	{
		
	}
	
	public RegistrationCode(Date createDate, byte product, int lifetime, int serialNumber, byte [] keyBytes) throws GeneralSecurityException
	{
		this(createDate, product, lifetime, serialNumber, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
	}
	
	public RegistrationCode(Date createDate, byte product, int lifetime, int serialNumber, Key encryptKey) throws GeneralSecurityException
	{
		decrypted = new byte[kRegCodeBufLen];
		byte [] toBeEncrypted = new byte[kEncryptedSectionLen];
		
		// The product's low five bits sit at the top of the last byte, leaving its low three bits
		// zero, so the 104-bit value fits 20 base-34 digits after a 3-bit shift.
		decrypted[kClearProductCodeOffset] = (byte)((product & 0x1F) << 3);
		BitTwiddle.intToJavaByteArray(serialNumber, decrypted, kClearSerialNumberOffset);
		decrypted[kEncryptedLifetimeOffset] = (byte)(lifetime & 0xFF);
		
		GregorianCalendar calcCalendar = new GregorianCalendar();
		calcCalendar.setTime(createDate);
		yearGenerated = calcCalendar.get(Calendar.YEAR) - 2003;
		dayOfYearGenerated = calcCalendar.get(Calendar.DAY_OF_YEAR);
		
		// Example: day 40 of 2005 gives year offset 2 and code (2<<9)|40 = 1064.
		short dateCode = (short)(((yearGenerated & 0x7f) << 9) | (dayOfYearGenerated & 0x1ff));
		BitTwiddle.shortToJavaByteArray(dateCode, decrypted, kEncryptedDateOffset);
		
		decrypted[kEncryptedProductCodeOffset] = product;
		BitTwiddle.intToJavaByteArray(serialNumber, decrypted, kEncryptedSerialNumberOffset);
		
		System.arraycopy(decrypted, 0, toBeEncrypted, 0, kEncryptedSectionLen);
		
		Cipher des = Cipher.getInstance("DES");
		des.init(Cipher.ENCRYPT_MODE, encryptKey);
		// Only the first eight output bytes are kept, which is the block the decrypting
		// constructor reads back with NoPadding.
		byte [] encryptedSection = des.doFinal(toBeEncrypted, 0, kEncryptedSectionLen);
		
		encrypted = new byte [kRegCodeBufLen];
		System.arraycopy(encryptedSection, 0, encrypted, 0, kEncryptedSectionLen);
		// Bytes 8-12 are copied unencrypted so that parsing can compare them with the decrypted
		// copy.
		System.arraycopy(decrypted, kClearSerialNumberOffset, encrypted, kClearSerialNumberOffset, kRegCodeBufLen - kClearSerialNumberOffset);
		this.serialNumber = serialNumber;
		this.product = product;
		this.lifetime = lifetime;
		decryptedProperly = true;
	}
	
	public RegistrationCode(String regCodeString, byte [] decryptKeyBytes) throws GeneralSecurityException
	{
		this(regCodeString, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(decryptKeyBytes)));
	}
	
	public RegistrationCode(String regCodeString, SecretKey decryptKey) throws GeneralSecurityException
	{
		// Upper-casing lets lower-case input parse the same as upper-case.
		regCodeString = regCodeString.toUpperCase();
		decrypted = new byte [kRegCodeBufLen];
		
		encrypted = convertFromRegCodeString(regCodeString);
		// A value too large for 13 bytes marks the code invalid instead of throwing, while a
		// malformed string still throws from convertFromRegCodeString.
		if (encrypted.length != kRegCodeBufLen)
		{
			decryptedProperly = false;
			return;
		}
			
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.DECRYPT_MODE, decryptKey);
		byte [] toBeDecrypted = new byte [kEncryptedSectionLen];
        System.arraycopy(encrypted, 0, toBeDecrypted, 0, kEncryptedSectionLen);
		byte [] decryptedSection = des.doFinal(toBeDecrypted);
		
		System.arraycopy(decryptedSection, 0, decrypted, 0, kEncryptedSectionLen);
		System.arraycopy(encrypted, kClearSerialNumberOffset, decrypted, kClearSerialNumberOffset, kRegCodeBufLen - kClearSerialNumberOffset);
		
		int clearSerialNumber = BitTwiddle.javaByteArrayToInt(decrypted, kClearSerialNumberOffset);
		byte clearProductCode = (byte)((int)((decrypted[kClearProductCodeOffset] >> 3) & 0x1F));
		
		serialNumber = BitTwiddle.javaByteArrayToInt(decrypted, kEncryptedSerialNumberOffset);
		product = decrypted[kEncryptedProductCodeOffset];
		
		// A wrong key or altered digits usually decrypt to a product or serial that disagrees with
		// the clear copies. Lifetime and date are decoded only after this check passes.
		if (clearProductCode != product || serialNumber != clearSerialNumber)
		{
			decryptedProperly = false;
			return;
		}
		decryptedProperly = true;

		lifetime = decrypted[kEncryptedLifetimeOffset] & 0xFF;
		short dateCode = BitTwiddle.javaByteArrayToShort(decrypted, kEncryptedDateOffset);
		dayOfYearGenerated = (int)(dateCode & 0x1ff);
		yearGenerated = (int)((dateCode >> 9 & 0x7f));
		
	}
	
	public boolean isValid(Date checkDate)
	{
		// Subclasses supply the product type through getCodeProductType, and the base class
		// returns 0.
		return isValid(checkDate, getCodeProductType());
	}

	protected boolean isValid(Date checkDate, int productCode) 
	{
		if (!decryptedProperly)
			return false;
		// Only the low five bits of productCode count, matching the five bits kept in the clear
		// copy.
		if ((productCode & 0x1f) != product)
			return false;
		// A lifetime of 0xFF means the code never expires.
		if (lifetime != 0xFF)
		{
			GregorianCalendar checkCalendar = new GregorianCalendar();
			checkCalendar.setTime(checkDate);
			int checkDayOfYear = checkCalendar.get(Calendar.DAY_OF_YEAR);
			int checkYear = checkCalendar.get(Calendar.YEAR) - 2003;
			
			if (checkYear > yearGenerated)
			{
				// Converts the check date to days since the start of the generation year, adding
				// 365 per year plus one per leap year in between. E.g. for a code generated on day
				// 350 of 2005 with lifetime 30, a check on day 10 of 2006 gives 375, and 375 - 350
				// = 25 passes.
				checkDayOfYear += (365) * (checkYear - yearGenerated);
				for (int checkLeapYear = yearGenerated; checkLeapYear < checkYear; checkLeapYear++)
				{
					if (checkCalendar.isLeapYear(checkLeapYear + 2003))
						checkDayOfYear++;
				}
			}
			if (checkDayOfYear - dayOfYearGenerated > lifetime)
				return false;
		}
		
		return true;
	}
	
	public String toString()
	{
		return convertToRegCode();
	}
	
	public String convertToRegCode()
	{
		BigInteger convertInt = convertToBigInt(encrypted);
		StringBuffer returnBuffer = new StringBuffer(Base34.convertToString(convertInt));

		// Padding to 20 digits and then inserting dashes at 4, 9, 14 and 19 yields the
		// 24-character form that convertFromRegCodeString expects.
		while (returnBuffer.length() < 20)
			returnBuffer.insert(0, '0');
		returnBuffer.insert(4, '-');
		returnBuffer.insert(9, '-');
		returnBuffer.insert(14, '-');
		returnBuffer.insert(19, '-');
		return returnBuffer.toString();
	}
	
	public String getEncryptedRepresentation()
	{
		return getRepresentation(encrypted);
	}

	public String getDecryptedRepresentation()
	{
		return getRepresentation(decrypted);
	}

	public String getRepresentation(byte [] byteArray)
	{
		String returnString = "";
		for (int i = 0; i < byteArray.length; i++)
		{
			// Each byte becomes two lowercase hex digits plus a space, e.g. -1 gives "ff " and 5
			// gives "05 ".
			String hexString = Integer.toHexString(byteArray[i] & 0xFF);
			if (hexString.length() == 1)
				hexString = "0"+hexString;
			returnString += hexString + " ";
		}
		return returnString;
	}
	
	byte [] convertFromRegCodeString(String regCode)
	{
		if (regCode.length() != 24 || regCode.charAt(4) != '-' || regCode.charAt(9) != '-' || regCode.charAt(14) != '-' || regCode.charAt(19) != '-')
			throw new IllegalArgumentException("RegCode must be 24 bytes of form XXXX-XXXX-XXXX-XXXX-XXXX");
		String noDashes = regCode.substring(0, 4)+regCode.substring(5, 9)+regCode.substring(10, 14)+regCode.substring(15, 19)+regCode.substring(20);
		BigInteger codeInt = Base34.convertFromString(noDashes);

		// Undoes the 3-bit right shift applied by convertToBigInt, restoring the zero bits under
		// the product code.
		codeInt = codeInt.shiftLeft(3);
		byte [] returnBytes = codeInt.toByteArray();
		
		// Strip high bytes if present
		if (returnBytes.length > kRegCodeBufLen)
		{
			// toByteArray can add a leading sign byte and give 14 bytes, so leading zero bytes are
			// dropped until a non-zero byte comes first.
			while (returnBytes[0] == 0)
			{
				byte []newBytes = new byte[returnBytes.length - 1];
				System.arraycopy(returnBytes, 1, newBytes, 0, newBytes.length);
				returnBytes = newBytes;
			}
		}
		
		// Add leading 0 if needed
		while (returnBytes.length < kRegCodeBufLen)
		{
			// Small values produce fewer bytes, so zeros are prepended to reach 13; a result still
			// longer than 13 is left for the caller to reject.
			byte[] newBytes = new byte[returnBytes.length + 1];
			newBytes[0] = 0;
			System.arraycopy(returnBytes, 0, newBytes, 1, returnBytes.length);
			returnBytes = newBytes;
		}
		return returnBytes;
	}

	public BigInteger convertToBigInt(byte[] inBA)
	{
		// Prepend a zero byte so BigInteger treats the value as positive
		if(inBA[0] < 0)
		{
			byte [] positive = new byte[inBA.length + 1];
			positive[0] = 0;
			System.arraycopy(inBA, 0, positive, 1, inBA.length);
			inBA = positive;
		}
		BigInteger convertInt = new BigInteger(inBA);
		// Dropping the three always-zero low bits keeps the value within 20 base-34 digits.
		convertInt = convertInt.shiftRight(3);
		return convertInt;
	}

	public int getDayOfYearGenerated() {
		return dayOfYearGenerated;
	}

	public int getLifetime() {
		return lifetime;
	}

	public byte getProduct() {
		return product;
	}

	/**
	 * Base value 0, which subclasses override to name their own product type.
	 */
	protected byte getCodeProductType() {
		return 0;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public int getYearGenerated() {
		return yearGenerated;
	}

	public int copiesLicensed() {
		return 1;
	}
	
	public int getRegCodeLength()
	{
		return 24;
	}

	/**
	 * Registration codes use groups of four characters whatever fieldNum is.
	 */
	public int getFieldSize(int fieldNum)
	{
		return 4;
	}
}
