/*
 * Pairs a file path with its queue index and its size. All three are set in the constructor and
 * are only read afterwards.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.FilePath;

public class UnprocessedFileInfo 
{
    private long queueIndex;
    private FilePath filePath;
    private long size;
    
    public UnprocessedFileInfo(long queueIndex, FilePath filePath, long size)
    {
        this.queueIndex = queueIndex;
        this.filePath = filePath;
        this.size = size;
    }

    public long getQueueIndex()
    {
        return queueIndex;
    }

    public FilePath getFilePath()
    {
        return filePath;
    }

    /**
     * The primitive long is boxed on return, so the result is never null.
     */
    public Long getSize()
    {
        return size;
    }
}
