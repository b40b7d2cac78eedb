/*
 * Carries a burn progress update from a source object together with a status table, and exposes
 * the table's percent-complete entry as a number.
 */
package com.qualatia.util.macos.macosx.cddvd;

import java.util.EventObject;
import java.util.Hashtable;

public class BurnStatusEvent extends EventObject
{
	private static final long serialVersionUID = 2681004221979034965L;
	
	private Hashtable<String, Object>info;

	public BurnStatusEvent(Object source, Hashtable<String, Object> info) 
	{
		super(source);
		this.info = info;
	}
	
	/**
	 * Returns 0.0 when the percent entry is missing or not a parseable number, so callers never
	 * see an exception here.
	 */
	public double getProgress()
	{
		String stringProgress = (String) info.get("DRStatusPercentCompleteKey");
		if (stringProgress == null)
			return 0.0;
		try
		{
			double progress = Double.parseDouble(stringProgress);
			return progress;
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
		
	}

}
