/*
 * Failure reason built from a script name and its failure code, formatted into a message when it
 * is asked for.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.MessageFormat;

public class ScriptFailedFailureReason extends OperationFailureReason 
{
    private static final long serialVersionUID = 3039349772870295656L;
    private String scriptName;
	private int failureCode;
	
	public ScriptFailedFailureReason(String scriptName, int failureCode)
	{
		this.scriptName = scriptName;
		this.failureCode = failureCode;
	}
	
	@Override
	public String getReason() 
	{
		// MessageFormat formats the boxed code as a number with locale grouping, so in an English
		// locale code 1234 appears as "1,234".
		return MessageFormat.format(Internationalization.__("Script {0} failed with error code {1}"), scriptName, new Integer(failureCode));
	}

}
