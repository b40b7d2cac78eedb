/*
 * Immutable pairing of a queue index with a file path, set once in the constructor and read
 * through two getters.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.FilePath;

public class ProcessedFileInfo
{
	private long queueIndex;
	private FilePath filePath;
	
	public ProcessedFileInfo(long queueIndex, FilePath filePath)
	{
		this.queueIndex = queueIndex;
		this.filePath = filePath;
	}

	public long getQueueIndex()
	{
		return queueIndex;
	}

	public FilePath getFilePath()
	{
		return filePath;
	}
	
}
