/*
 * Adds up the bytes read while an inventory is parsed and posts an InventoryParseProgress to the
 * execution control at most once every 250 milliseconds.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.logging.InventoryParseProgress;
import com.qualatia.util.InputStreamProgressIndicator;

public class InventoryParseProgressIndicator implements InputStreamProgressIndicator
{
	private ControlImplBase execControl;
	private long totalBytes, totalBytesRead;
	private long lastUpdateMessageSent = 0;
	
	public InventoryParseProgressIndicator(ControlImplBase execControl)
	{
		this.execControl = execControl;
	}
	
	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
		this.totalBytesRead = 0;
	}
	
	public void updateProgress(long bytesRead)
	{
		long curTime = System.currentTimeMillis();
		totalBytesRead += bytesRead;
		// The first call always posts, since lastUpdateMessageSent starts at 0; a call 100 ms
		// after a post only adds to the total.
		if (curTime - lastUpdateMessageSent > 250L)
		{
			InventoryParseProgress parseProgress = new InventoryParseProgress(totalBytes, totalBytesRead);
			execControl.logMessage(parseProgress);
			lastUpdateMessageSent = curTime;
		}
	}
}
