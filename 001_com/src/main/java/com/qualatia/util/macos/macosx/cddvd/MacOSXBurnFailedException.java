package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.discburning.BurnFailedException;

import java.util.Hashtable;

public class MacOSXBurnFailedException extends BurnFailedException
{
	private static final long serialVersionUID = -3593043039770586518L;
	
	private Hashtable<String, Object> status;

	public MacOSXBurnFailedException(String s, Hashtable<String, Object> status) 
	{
		super(s);
		this.status = status;
	}
	
	public MacOSXBurnFailedException(String s, String reason) 
	{
		super(s);
		this.status = new Hashtable<String, Object>();
		Hashtable<String, Object> errorInfo = new Hashtable<String, Object>();
		errorInfo.put("DRErrorStatusErrorStringKey", reason);
		status.put("DRErrorStatusKey", errorInfo);
	}

	/**
	 * Falls back to Unknown error when either the inner table or its string entry is absent.
	 */
	public String getReason()
	{
		Hashtable<String, Object> errorInfo = (Hashtable<String, Object>)status.get("DRErrorStatusKey");
		if (errorInfo == null)
			return "Unknown error";
		String errorStatusString = (String) errorInfo.get("DRErrorStatusErrorStringKey");
		if (errorStatusString != null)
			return errorStatusString;
		return "Unknown error";
	}
}
