package com.qualatia.util;

/**
 * Keeps the byte counts of the file being copied. Subclasses set the file size with
 * setBytesToCopy and report what was copied through updateProgress.
 */
public abstract class FileCopyProgressIndicator implements FileCopyProgressIndicatorIF
{
	private long bytesToCopy;
	private long bytesCopied;

	public long getBytesToCopy()
	{
		return bytesToCopy;
	}

	public void setBytesToCopy(long bytesToCopy)
	{
		this.bytesToCopy = bytesToCopy;
	}

	public long getBytesCopied()
	{
		return bytesCopied;
	}

	public void setBytesCopied(long bytesCopied)
	{
		this.bytesCopied = bytesCopied;
	}

	public void updateProgress(long bytesCopiedNow)
	{
		bytesCopied += bytesCopiedNow;
	}

	/**
	 * The inventory that records the status of each copied file, if the subclass keeps one.
	 */
	public abstract Object getFileStatusInventoryMgr();
}
