package com.qualatia.util;

/**
 * Progress callbacks of a file copy. updateProgress takes the bytes copied since the last call.
 */
public interface FileCopyProgressIndicatorIF
{
	public void updateProgress(long bytesCopiedNow);
	public void oldVersionFileRemoved(FileLike fileRemoved);
	public void setScanning(boolean scanning);
	public boolean isScanning();
	public void setCopying(boolean copying);
	public boolean isCopying();
}
