/*
 * Checks a 29-character serial of five five-character groups against an application product ID and
 * records a single pass/fail flag at construction. On macOS and Windows the check goes through
 * reflection to a native check class, and its check(appProdID, serial) call counts as a pass when
 * it returns without throwing. On other systems the product code embedded in the serial is decoded
 * from a 32-symbol alphabet and compared directly. isValid and the other accessors then just
 * report fixed or stored values.
 */
package com.qualatia.util.activation;

import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Version 4 activation codes
 *
 */

public abstract class ProsoftV4RegistrationCode extends MultiPackRegistrationCode
{
	private static int encodeBaseX = 32;
	private static int encodeProductBase = encodeBaseX;
	protected static final int kSNLength = 29;
	private boolean valid;
	
	private Class<?> sjniClass;
	private Method checkMethod;
	private Object sjni;
	private String serialNumber;
	
	/**
	 * Base-32 alphabet in which a symbol's index is its digit value, e.g. 'A' is 10 and 'V' is 31.
	 */
	private static char[] v4encoding = "0123456789ABCDEFGHYJKLMNXPWRSTUV".toCharArray();

	protected ProsoftV4RegistrationCode(String serialNumber, String appProdID)
	{
		super();
		
		valid = false;

		if (serialNumber.length() != kSNLength)
			throw new IllegalArgumentException("Serial number must be " + kSNLength + " characters in length");
		this.serialNumber = serialNumber;
		if (serialNumber.charAt(5) != '-' || serialNumber.charAt(11) != '-' || serialNumber.charAt(17) != '-' || serialNumber.charAt(23) != '-')
			throw new IllegalArgumentException("Serial number must be of format XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");

		// Removes the four dashes, leaving 25 symbols whose indexes compareProductCode relies on.
		String sansDashes = serialNumber.substring(0, 5) + serialNumber.substring(6, 11) + serialNumber.substring(12, 17) + serialNumber.substring(18, 23) + serialNumber.substring(24);

		if (sjniClass == null && (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX || SystemInfo.getSystemInfo().getOSType() == OSType.kWindows))
		{
			try {
				sjniClass = Class.forName("com.lanvatec.pscommon.SJNI");
				checkMethod = sjniClass.getMethod(new String("check"), new Class[]{String.class, String.class});
				sjni = sjniClass.newInstance();
			} catch (Throwable e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				// A failure to load or instantiate the check class aborts construction rather than
				// falling back to the local comparison.
				throw new InternalError("Could not load SJNI");
			}
		}
		
		if (sjniClass != null)
		{
			try {
				// Any exception from the native check leaves valid false; only a normal return
				// marks the serial valid.
				checkMethod.invoke(sjni, new Object[]{appProdID, serialNumber});
				valid = true;
			} catch (Throwable e) {
				Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e.getCause());
			} 
		}
		else
		{
			if (compareProductCode(sansDashes, appProdID))
			{
				valid = true;
			}
		}
	}
	
	@Override
	public boolean isValid(Date checkDate, int productCode) {
		// Ignores both arguments, since the result was fixed in the constructor.
		return valid;
	}

	public int copiesLicensed()
	{
		return 1;
	}

	public boolean isSiteLicense() {
		return false;
	}

	/**
	 * Accumulates digit values most-significant first, e.g. "A4" in base 32 gives 10*32+4 = 324.
	 * An unknown symbol throws InternalError, and a negative total is rejected.
	 */
	private static long encodedstrtoll(String string, char[] encodingChars, int base)
	{
		char [] str = string.toCharArray();
		long val = 0;
		int idx = 0;
		for(idx = 0; idx < str.length; idx++)
		{
			char c = (char)str[idx];
			int eval = 0;
			for(eval = 0; eval < encodingChars.length && c != encodingChars[eval]; eval++);
			if (eval == encodingChars.length)
			{
				throw new InternalError("Got bad encoding chars");
			}
			val = val * base + eval;
		}
		
		if (val < 0)
		{
			throw new IllegalArgumentException("overflow bug!");
		}
		return val;
	}
	
	private static long v4decodex(String code)
	{
		return encodedstrtoll(code, v4encoding, encodeBaseX);
	}
	
	private static long v4decodepcode(String code)
	{
		return encodedstrtoll(code, v4encoding, encodeProductBase);
	}

	private boolean compareProductCode(String code, String productCode)
	{
		boolean match = false;
		long productCodeLong;
		
		// A non-numeric product ID throws NumberFormatException.
		productCodeLong = Long.parseLong(productCode);
		
		// Symbol 9 supplies the high digit and symbol 1 the low digit of the embedded code.
		String codeProductCodeStr = code.substring(9, 10) + code.substring(1, 2);
		long codeProductCodeLong = v4decodepcode(codeProductCodeStr);
		codeProductCodeLong = codeProductCodeLong & 0x1FE;	// We shift the product code to the right by one so we need to ignore the last bit
		// Continuing the example, 324 masked with 0x1FE stays 324 and the shift yields 162, which
		// must equal the numeric product ID.
		codeProductCodeLong >>= 1;
		if (codeProductCodeLong == productCodeLong)
			match = true;
		return match;
	}
	
	public int getRegCodeLength() {
		return kSNLength;
	}

	public int getFieldSize(int fieldNum)
	{
		return 5;
	}

	public String toString()
	{
		return serialNumber;
	}
}
