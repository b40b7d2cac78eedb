/*
 * Restricts a native text field to digits and tells a client whether the field now holds text or
 * is empty, identifying the field by the name given to the constructor.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.TextEmptyFullNotificationIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.NumberEntryTextFieldNativeDelegate;

public class NumberEntryTextFieldDelegate {
    NumberEntryTextFieldNativeDelegate nativeView;
    String fieldName;
    TextEmptyFullNotificationIF client;

	public NumberEntryTextFieldDelegate(String inFieldName, TextEmptyFullNotificationIF inClient)
	{
        nativeView = new NumberEntryTextFieldNativeDelegate(this);
	    fieldName = inFieldName;
	    client = inClient;
	}
	
	/**
	 * A replacement buffer is only created at the first non-digit, so digit-only text is never
	 * rewritten. For example, "12a3" starts the buffer as "12" at index 2, skips 'a' and appends
	 * '3', so "123" is written back. Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public void textDidChange() 
	{
		String curText = nativeView.stringValue();
		boolean needsChange = false;
		StringBuffer newTextBuf = null;
		for (int curCharNum = 0; curCharNum < curText.length(); curCharNum++)
		{
			char curChar = curText.charAt(curCharNum);
			if (Character.isDigit(curChar))
			{
				if (needsChange)
					newTextBuf.append(curChar);
			}
			else
			{
				if (!needsChange)
				{
					needsChange = true;
					if (curCharNum > 0)
						newTextBuf = new StringBuffer(curText.substring(0,curCharNum));
					else
						newTextBuf = new StringBuffer();
				}
			}
		}
		if (needsChange)
		{
			curText = newTextBuf.toString();
			nativeView.setStringValue(curText);
		}
		// The client is told after every change, using the filtered text; if stripping leaves
		// nothing, fieldEmpty is sent in place of textEntered.
		if (client != null)
		{
			if(curText.length() > 0)
				client.textEntered(fieldName, curText);
			else
				client.fieldEmpty(fieldName);
		}
	}
	public NumberEntryTextFieldNativeDelegate getNativeView()
	{
		return nativeView;
	}
}
