/*
 * Callbacks for when a named text field becomes empty, receives text, or becomes full.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface TextEmptyFullNotificationIF 
{
	public abstract void fieldEmpty(String fieldName);
	public abstract void textEntered(String fieldName, String fieldText);
	public abstract void fieldFull(String fieldName, String fieldText);
}
