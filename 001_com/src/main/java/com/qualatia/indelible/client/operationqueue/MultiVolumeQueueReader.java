/*
 * Presents several FileOperationQueueReaders as one reader. getNext first blocks until setFinished
 * is called, then reads from the current queue and, whenever that returns null, asks the
 * MultiVolumeQueueController which queue to read next, stopping when it returns a negative number.
 * Counts are totals captured when each queue is added, decremented as items are handed out. open
 * and close are passed to every added queue.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Used to combine multiple independent queues into a single reader.  Dynamic switching between
 * inventories is provided
 */
public class MultiVolumeQueueReader implements FileOperationQueueReader
{
    private ArrayList<FileOperationQueueReader> queues = new ArrayList<>();
    private FileOperationQueueReader curQueue = null;
    /**
     * Stays -1, with curQueue null, until setReadingQueue runs, so the controller's first choice
     * picks the starting queue.
     */
    private int curQueueNum = -1;
    private MultiVolumeQueueController controller;
    private int numQueuedObjects;
    private int totalObjectsAdded;
    private boolean finished;
    private boolean open;
    public MultiVolumeQueueReader(MultiVolumeQueueController controller)
    {
        this.controller = controller;
    }

    /**
     * The returned index is the one setReadingQueue and the controller use. Counts are read once
     * here, so items added to a queue later are not reflected.
     */
    public synchronized int addQueue(FileOperationQueueReader addQueue)
    {
        queues.add(addQueue);
        numQueuedObjects += addQueue.getNumQueuedObjects();
        totalObjectsAdded += addQueue.getTotalObjectsAdded();
        return queues.size() - 1;
    }

    public synchronized void setReadingQueue(int queueToReadFrom)
    {
        curQueue = queues.get(queueToReadFrom);
        curQueueNum = queueToReadFrom;
    }

    @Override
    public long getCacheHits()
    {
        //Not supported in this implementation
        return 0;
    }

    @Override
    public long getCacheMisses()
    {
        //Not supported in this implementation
        return 0;
    }

    /**
     * With queues 0 and 1 and a controller that returns 1 and then -1: queue 0 returns null, queue
     * 1 is read, and when it also returns null the -1 ends the loop and null is returned.
     */
    @Override
    public synchronized BackupItem getNext(PauserControlleeIF pauser) throws AbortedException, IOException
    {
        while(!finished)
        {
            try
            {
                wait(1000);
            } catch (InterruptedException e)
            {
            }
            pauser.checkPauseAndAbort();
        }
        BackupItem returnItem = null;
        if (curQueue != null)
            returnItem = curQueue.getNext(pauser);

        while(returnItem == null)
        {
            int nextQueue = controller.getNextQueueToRead(this, curQueueNum, pauser);
            if (nextQueue < 0)
                break;
            setReadingQueue(nextQueue);
            returnItem = curQueue.getNext(pauser);
        }
        // Only delivered items reduce the count captured by addQueue.
        if (returnItem != null)
            numQueuedObjects--;
        return returnItem;
    }

    @Override
    public int getNumQueuedObjects()
    {
        return numQueuedObjects;
    }

    @Override
    public long getTotalObjectsAdded()
    {
        return totalObjectsAdded;
    }

    @Override
    public synchronized boolean isFinished()
    {
        return finished;
    }

    public synchronized void setFinished()
    {
        finished = true;
        notifyAll();
    }

    /**
     * open starts false, so close does nothing until open has been called.
     */
    @Override
    public void close() throws IOException
    {
        if (open)
        {
            for (FileOperationQueueReader closeQueue:queues)
                closeQueue.close();
            open = false;
        }
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public void open() throws IOException
    {
        if (!open)
        {
            for (FileOperationQueueReader openQueue:queues)
                openQueue.open();
            open = true;
        }
    }
}
