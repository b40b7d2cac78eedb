/*
 * Display operations for the inventory-load progress dialog, fed by
 * InventoryParseProgressController with the byte total, the bytes parsed so far and a request to
 * close.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface InventoryParseProgressViewIF
{
	public abstract void setProgressValue(long bytesParsed);

	public abstract void setModel(InventoryParseProgressModel ipModel);

	public abstract void setBytesToBeParsed(long bytesToParse);

	public abstract void dismiss();

}
