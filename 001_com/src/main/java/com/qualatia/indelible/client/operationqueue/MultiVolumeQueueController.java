package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

/**
 * A controller which is used to determine which volume to pull information from next when
 * using multiple queues
 */
public interface MultiVolumeQueueController
{
    /**
     * A negative return ends reading, and the reader's getNext then returns null. curQueueNum is
     * -1 before any queue has been chosen.
     */
    public int getNextQueueToRead(MultiVolumeQueueReader queueReader, int curQueueNum, PauserControlleeIF pauser) throws IOException, AbortedException;
    //When implementing a getNextQueueToRead, need to keep in mind that if a queue returns null,
    //We will keep calling getNextQueueToRead so the implementation should step through the queues
}
