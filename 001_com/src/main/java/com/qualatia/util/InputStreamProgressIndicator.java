package com.qualatia.util;

/**
 * Told how far the reading of a stream has got.
 */
public interface InputStreamProgressIndicator
{
	public void setTotalBytes(long totalBytes);
	/**
	 * Called after each read with the number of bytes that read returned.
	 */
	public void updateProgress(long bytesRead);
}
