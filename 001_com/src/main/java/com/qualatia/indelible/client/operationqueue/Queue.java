/*
 * Declares a queue of Long values with methods to append, pop, peek, look up by index and read the
 * current read offset. It can be opened and closed, and it reports whether it is temporary and
 * whether it supports random access.
 */
package com.qualatia.indelible.client.operationqueue;

import java.io.IOException;

public interface Queue
{

    public void addItemToQueue(Long inLong) throws IOException;

    
    public long getQueueSize();
    
    
    

    public long getTotalItemsInQueue();
    
    public Long popQueue() throws IOException;
    
    public Long peekQueue(long indexToRetrieve) throws IOException;
    
    public boolean isTemporary();
    
    public void open() throws IOException;
    
    public boolean isOpen();
    
    public void close() throws IOException;
    
    public boolean supportsRandomAccess();
    
    public Long itemAtIndex(long index) throws IOException;
    
    public long getQueueReadOffset();
}
