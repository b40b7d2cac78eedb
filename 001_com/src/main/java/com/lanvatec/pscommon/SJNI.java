/*
 * Checks product ID and serial number pairs through the native authenticateToken routine from the
 * "prosoft" library. check requires a pass and checknot requires a failure, each throwing
 * IllegalStateException otherwise. main runs a fixed set of both, including empty and null serials
 * and a null product ID.
 */
package com.lanvatec.pscommon;

public class SJNI {
	native private boolean authenticateToken(String inAppProdID, String inSerialNumber);
	static {
		// The native method can only resolve after this load, so a missing library makes class
		// initialization fail before any check runs.
		System.loadLibrary("prosoft");
	}
	
	public void checknot(String inAppProdID, String inSerialNumber) throws IllegalStateException
	{
		boolean authenticated = authenticateToken(inAppProdID, inSerialNumber);
		if (authenticated)
			throw new IllegalStateException(inSerialNumber + " validated but should have failed.");
	}
	public void check(String inAppProdID, String inSerialNumber) throws IllegalStateException
	{
		boolean authenticated = authenticateToken(inAppProdID, inSerialNumber);
		if (!authenticated)
			throw new IllegalStateException(inSerialNumber + " failed to validate.");
	}
	
    public static void main(String[] args) 
    {   
        SJNI s = new SJNI();
        s.check("47","<SERIAL_NUMBER_1>");
        s.check("56","<SERIAL_NUMBER_2>");
        s.check("56","<SERIAL_NUMBER_3>");
        s.check("56","<SERIAL_NUMBER_4>");
        s.checknot("56","<INVALID_SERIAL_NUMBER>");
        s.checknot("56","");
        s.checknot("56",null);
        s.checknot(null,null);
        s.checknot(null,"");
    }
}
