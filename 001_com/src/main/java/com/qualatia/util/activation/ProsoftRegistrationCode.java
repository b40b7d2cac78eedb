/*
 * Parses a 21-character legacy serial number of the form XXXX-XXXX-XXXX-XXXX-X into a checksum
 * pair and a licensed-copy count, and for demo codes also a start and end date. It keeps the
 * original string for later queries. The final version character picks the layout. '1' only yields
 * a checksum. '2' also ties the serial to an application ID and reads a license type and a seat
 * code. Any other character up to '2' passes the format checks but stays invalid. isValid(Date)
 * compares the computed and stored checksums, while the other constructors hand registration-code
 * strings or creation data to the superclass.
 */
package com.qualatia.util.activation;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.SecretKey;

/**
 * The ProsoftRegistrationCode classes turn a serial number into something we can work with.  It will let us
 * see the license type, the number of licensed copies, and whether or not it is a valid serial number.
 *
 */

public abstract class ProsoftRegistrationCode extends MultiPackRegistrationCode
{
	/**
	 * Checksum computed from the serial's digit groups, reduced mod 100 so it lies in 0..99
	 * whenever a layout is parsed.
	 */
	protected int snCheckSum;
	/**
	 * Two-digit checksum read from positions 5 and 15 of the serial.
	 */
	protected int snSavedCheckSum;
	protected String serialNumberStr;
	/**
	 * Seat count derived from the seat code: 0 when no corporate layout is parsed, and
	 * Integer.MAX_VALUE for a site license.
	 */
	protected int copiesLicensed;
	
	/**
	 * Set only for corporate demo serials (license type '6'); otherwise both dates stay null.
	 */
	protected Date creationDate;
	protected Date endDate;
	
	static final protected int kSNLength = 21;
	/**
	 * Index of the final character, which holds the serial's layout version.
	 */
	static final protected int SN_VER_IDX = kSNLength - 1;
	/**
	 * License-type characters are read from position 1 of a corporate serial; only educational and
	 * commercial count as multi-user.
	 */
	static final private char kSNLicenseTypeMedia = '0';
	static final private char kSNLicenseTypeEndUser = '1';
	static final private char kSNLicenseTypeCorporate = '2';
	static final private char kSNLicenseTypeConsultant = '3';
	static final private char kSNLicenseTypeEducational = '4';
	static final private char kSNLicenseTypeCommercial = '5';
	static final protected char kSNLicenseTypeDemo = '6';
	static final private char kSNLicenseTypeNotForResale = '7';
	static final private char kSNLicenseTypeInvalid = '9';
	
	public ProsoftRegistrationCode (Date createDate, byte product, int lifetime, int serialNumber, Key encryptKey)
		throws GeneralSecurityException
	{
		super (createDate, product, lifetime, serialNumber, encryptKey);
	}
	
	public ProsoftRegistrationCode (Date createDate, byte product, int lifetime, int serialNumber, byte [] encryptKey)
		throws GeneralSecurityException
	{
		super (createDate, product, lifetime, serialNumber, encryptKey);
	}
	
	public ProsoftRegistrationCode (String regCodeString, SecretKey decryptKey)
		throws GeneralSecurityException
	{
		super (regCodeString, decryptKey);
	}
	
	public ProsoftRegistrationCode (String regCodeString, byte [] decryptKey)
		throws GeneralSecurityException
	{
		super(regCodeString, decryptKey);
	}
	
	/**
	 * Throws IllegalArgumentException on a wrong length, misplaced dashes or a version above '2'.
	 * Non-digits where digits are parsed raise NumberFormatException from the parse calls.
	 */
	protected ProsoftRegistrationCode(String serialNumber, String appProdID)
	{
		super();
		int [] snCheckSumPieces = new int [8];
		
		char licenseType = 0;
		int seatCode = 0;
		int allowedUserCount = 0;
			
		
		if (serialNumber.length() != kSNLength)
			throw new IllegalArgumentException("Serial number must be " + kSNLength + " characters in length");
		if (serialNumber.charAt(4) != '-' || serialNumber.charAt(9) != '-' || serialNumber.charAt(14) != '-' || serialNumber.charAt(19) != '-')
			throw new IllegalArgumentException("Serial number must be of format XXXX-XXXX-XXXX-XXXX-X");
		// Version characters compare by code point, so '0', '1' and '2' pass while '3' and above
		// are rejected.
		if (serialNumber.charAt(SN_VER_IDX) > kSNLicenseTypeCorporate)
			throw new IllegalArgumentException("Bad version for serial number");
		snCheckSum = 1;		// Start calculations @1, != saved checkSum while Calculating
		snSavedCheckSum = -1;
		
		// End-user layout: eight numeric pieces skip the dash positions and the two checksum
		// digits at 5 and 15.
		if (serialNumber.charAt(SN_VER_IDX) == kSNLicenseTypeEndUser)
		{
			snCheckSumPieces[0] = Short.parseShort(serialNumber.substring(0, 2));		//  2 chars
			snCheckSumPieces[1] = Short.parseShort(serialNumber.substring(2, 4));		//	2 chars
			snCheckSumPieces[2] = Short.parseShort(serialNumber.substring(6, 8));		//	2 chars
			snCheckSumPieces[3] = Short.parseShort(serialNumber.substring(8, 9) + serialNumber.substring(10, 11)); //Combine 8,10
			snCheckSumPieces[4] = Short.parseShort(serialNumber.substring(11, 12));	// 1 char
			snCheckSumPieces[5] = Short.parseShort(serialNumber.substring(13, 14) + serialNumber.substring(16, 17));	// Combine 13,16
			snCheckSumPieces[6] = Short.parseShort(serialNumber.substring(17, 19));	// 2 chars
			snCheckSumPieces[7] = Short.parseShort(serialNumber.substring(20, 21));	// 1 char

			// The version digit '1' always contributes 197, i.e. 97 after mod 100; the other
			// pieces and the squared piece 6 supply the rest.
			snCheckSum = (snCheckSumPieces[0] + snCheckSumPieces[1] + snCheckSumPieces[2] + snCheckSumPieces[3]
				+ snCheckSumPieces[4] + snCheckSumPieces[5]
				+ snCheckSumPieces[6] * snCheckSumPieces[6]
				+ snCheckSumPieces[7] * 197) % 100;
				
		
			// The saved checksum is the digit pair at positions 5 and 15, e.g. '4' and '7' give
			// 47.
			snSavedCheckSum = Integer.parseInt(serialNumber.substring(5, 6) + serialNumber.substring(15, 16));
		}
		else if (serialNumber.charAt(SN_VER_IDX) == kSNLicenseTypeCorporate)
		{
			// Characters 0 and 6 must match the second and first characters of the application ID,
			// in that crossed order.
			if (serialNumber.charAt(0) != appProdID.charAt(1) || serialNumber.charAt(6) != appProdID.charAt(0))
				throw new IllegalArgumentException("Serial number is not for this application");
			licenseType = getLicenseTypeChar(serialNumber);
			// Demo codes carry a duration in months at positions 2-3, a creation month as a hex
			// digit at 7 and a year digit at 8.
			if (licenseType == kSNLicenseTypeDemo)
			{
				
				GregorianCalendar workCalendar = new GregorianCalendar();
				int durationTime = Integer.parseInt(serialNumber.substring(2, 4));
				int creationYear = Integer.parseInt(serialNumber.substring(8, 9), 16);
				int creationMonthOfYear = Integer.parseInt(serialNumber.substring(7, 8), 16);
				workCalendar.set(Calendar.YEAR, workCalendar.get(Calendar.YEAR) % 10 + creationYear);
				workCalendar.set(Calendar.MONTH, creationMonthOfYear);
				
				creationDate = workCalendar.getTime();
				// The end date is the creation date plus durationTime months, e.g. a duration of
				// 03 lands three months after the creation date.
				workCalendar.add(Calendar.MONTH, durationTime);
				endDate = workCalendar.getTime();
			}
			snCheckSumPieces[0] = Integer.parseInt(serialNumber.substring(0, 2));		//  2 chars
			// For demo serials the seat positions 2-3 may hold letters, so they go through
			// HexToModules instead of a decimal parse.
			if (serialNumber.charAt(1) == '6')
				snCheckSumPieces[1] = HexToModules(serialNumber.charAt(2)) * 10 + HexToModules(serialNumber.charAt(3));
			else
				snCheckSumPieces[1] = Integer.parseInt(serialNumber.substring(2, 4));		//	2 chars
			// Positions 7 and 8 can carry the hex date digits, so they also go through
			// HexToModules; only 6 and 10 are taken as plain decimal digits.
			snCheckSumPieces[2] = (serialNumber.charAt(6) - '0')*10 + HexToModules(serialNumber.charAt(7));	//	2 chars
			snCheckSumPieces[3] = HexToModules(serialNumber.charAt(8)) * 10 + (serialNumber.charAt(10) - '0'); //Combine 8,10
			snCheckSumPieces[4] = Integer.parseInt(serialNumber.substring(11, 13));	// 2 char
			snCheckSumPieces[5] = Integer.parseInt(serialNumber.substring(13, 14) + serialNumber.substring(16, 17));	// Combine 13,16
			snCheckSumPieces[6] = Integer.parseInt(serialNumber.substring(17, 19));	// 2 chars
			snCheckSumPieces[7] = serialNumber.charAt(20) - '0';	// 1 char

			// Same formula as the end-user layout, but here the version digit '2' adds 394, i.e.
			// 94 mod 100.
			snCheckSum = (snCheckSumPieces[0] + snCheckSumPieces[1] + snCheckSumPieces[2] + snCheckSumPieces[3]
				+ snCheckSumPieces[4] + snCheckSumPieces[5]
				+ snCheckSumPieces[6] * snCheckSumPieces[6]
				+ snCheckSumPieces[7] * 197) % 100;
				
		
			snSavedCheckSum = Integer.parseInt(serialNumber.substring(5, 6) + serialNumber.substring(15, 16));

			// Seat codes map to counts as follows: 0 gives 1; 1-3 give 5, 10 and 15; 4-5 give 25
			// and 50; 6 gives 100; 7-8 give 250 and 500; 99 gives Integer.MAX_VALUE. Any other
			// code leaves 0.
			seatCode = Integer.parseInt(serialNumber.substring(2, 4));
			allowedUserCount = 0;
			// Every type except educational ('4') and commercial ('5') counts as one user,
			// whatever the seat code says.
			if (SNLicenseTypeIsSingleUser(licenseType))
				allowedUserCount = 1;
			else
			{
				switch(seatCode)
				{
				case 0:
					allowedUserCount = 1;
					break;
				case 1:
				case 2:
				case 3:
					allowedUserCount = seatCode * 5;
					break;
				case 4:
				case 5:
					allowedUserCount = (seatCode - 3) * 25;
					break;
				case 6:
					allowedUserCount = 100;
					break;
				case 7:
				case 8:
					allowedUserCount = (seatCode - 6) * 250;
					break;
				case 99:
					allowedUserCount = Integer.MAX_VALUE;
					break;
				}
			}
		}
		// The count stays 0 for any layout other than corporate, including end-user serials.
		copiesLicensed = allowedUserCount;
		serialNumberStr = serialNumber;
	}
	
	private char getLicenseTypeChar(String serialNumber)
	{
		return serialNumber.charAt(1);
	}
	
	@Override
	protected abstract byte getCodeProductType();
	
	/**
	 * Digits give their numeric value, and characters outside 0-9, a-f and A-F give 0.
	 */
	protected int HexToModules(char ch)
	{
		int tmp;

		tmp = ch - '0';
		if (tmp >= 0 && tmp <= 9)
			return tmp;
		tmp = ch - 'a';
		if (tmp >= 0 && tmp <= 'f' - 'a')
			return tmp;
		tmp = ch - 'A';
		if (tmp >= 0 && tmp <= 'F' - 'A')
			return tmp;
		return 0;
	}

	private boolean SNLicenseTypeIsMultiUser(char snType) {
		return ((snType == kSNLicenseTypeEducational) || (snType == kSNLicenseTypeCommercial));
	}

	/**
	 * Single-user is defined as the complement of multi-user, so unknown type characters also
	 * count as single-user.
	 */
	protected boolean SNLicenseTypeIsSingleUser(char snType) {
		return !(SNLicenseTypeIsMultiUser(snType));
	}
	
	/* (non-Javadoc)
	 * @see com.qualatia.util.activation.MultiPackRegistrationCode#isValid(java.util.Date, int)
	 */
	@Override
	public boolean isValid(Date checkDate, int productCode) {
		return super.isValid(checkDate, productCode);
	}

	/**
	 * Checks only the checksum pair and ignores checkDate, replacing the inherited decrypt-based
	 * check; demo end dates are not consulted here.
	 */
	public boolean isValid(Date checkDate) {		
		if (snCheckSum == snSavedCheckSum)
			return true;
		else
			return false;
	}

	public int getRegCodeLength() {
		return kSNLength;
	}

	public int copiesLicensed() {
		return copiesLicensed;
	}
	
	public String toString()
	{
		return serialNumberStr;
	}

	/**
	 * True only when seat code 99 set the count to Integer.MAX_VALUE.
	 */
	public boolean isSiteLicense() {
		return (copiesLicensed == Integer.MAX_VALUE);
	}
	
	/**
	 * Reads the type from position 1 for any layout, so for end-user serials the result depends on
	 * whatever digit sits there.
	 */
	public boolean isCorporate()
	{
		char snType = getLicenseTypeChar(serialNumberStr);
		return (snType == kSNLicenseTypeCommercial || snType == kSNLicenseTypeConsultant || snType == kSNLicenseTypeCorporate);
	}
}
