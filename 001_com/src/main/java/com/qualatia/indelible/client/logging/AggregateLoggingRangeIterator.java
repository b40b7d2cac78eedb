/*
 * Joins per-phase LoggingRangeIterators into one sequence of log4j events, numbered across the
 * phases in array order. The constructor totals the phases' message counts. setNextEventIndex
 * turns a global index into a phase plus an offset inside it, and next/hasNext walk forward,
 * rewinding each phase they enter to its first event. The position is held in curPhaseNum together
 * with the current phase iterator's own position.
 */
package com.qualatia.indelible.client.logging;

import org.apache.log4j.spi.LoggingEvent;

public class AggregateLoggingRangeIterator implements LoggingRangeIterator
{
    LoggingRangeIterator [] iteratorsForPhases;
    int curPhaseNum = 0;
    long numMessages;
    long eventIndex;
    
    /**
     * Positions at event 0 only when the total is non-zero, because setNextEventIndex rejects any
     * index at or past the total, including 0 when there are no messages.
     */
    public AggregateLoggingRangeIterator(LoggingRangeIterator [] inIteratorsForPhases)
    {
        iteratorsForPhases = inIteratorsForPhases;
        numMessages = 0;
        for (int checkPhaseNum = 0; checkPhaseNum < inIteratorsForPhases.length; checkPhaseNum++)
        {
            numMessages += inIteratorsForPhases[checkPhaseNum].getNumMessages();
        }
        if (numMessages > 0)
            setNextEventIndex(0);
    }
    
    public LoggingEvent getEventAtIndex(long index)
    {
        setNextEventIndex(index);
        return next();
    }

    public long getNumMessages()
    {
        return numMessages;
    }

    /**
     * Moves on at most one phase when the current one is exhausted, whereas hasNext skips any run
     * of exhausted phases; returns null once every phase is used up.
     */
    public LoggingEvent next()
    {
        if (curPhaseNum < iteratorsForPhases.length)
        {
            if (!iteratorsForPhases[curPhaseNum].hasNext())
            {
                curPhaseNum ++;
                if (curPhaseNum < iteratorsForPhases.length)
                {
                    iteratorsForPhases[curPhaseNum].setNextEventIndex(0);
                }
            }

            if (curPhaseNum < iteratorsForPhases.length)
                return iteratorsForPhases[curPhaseNum].next();
        }
        return null;    // End of the line
    }

    public void setNextEventIndex(long index)
    {
        if (index >= numMessages)
        throw new IllegalArgumentException("can't go past number of messages");
        long offset = index;
        curPhaseNum = 0;
        // Subtracts whole phases while they end at or before the offset, skipping empty ones; e.g.
        // counts 3, 0, 5 and index 4 leave offset 1 in phase 2.
        while (curPhaseNum < iteratorsForPhases.length && (iteratorsForPhases[curPhaseNum].getNumMessages() <= offset || iteratorsForPhases[curPhaseNum].getNumMessages() == 0))
        {
            offset -= iteratorsForPhases[curPhaseNum].getNumMessages();
            curPhaseNum++;
        }
        iteratorsForPhases[curPhaseNum].setNextEventIndex(offset);
        // Only this method sets eventIndex; next() leaves it unchanged.
        eventIndex = index;
    }

    public boolean hasNext()
    {
        while (curPhaseNum < iteratorsForPhases.length)
        {
            if (iteratorsForPhases[curPhaseNum].hasNext())
                return true;
            curPhaseNum++;
            if (curPhaseNum < iteratorsForPhases.length)
            {
                iteratorsForPhases[curPhaseNum].setNextEventIndex(0);
            }
        }
        return false;
    }

    public void remove()
    {
        // Do nothing
    }

    public int getCurPhaseNum()
    {
        return curPhaseNum;
    }

    public long getEventIndex()
    {
        return eventIndex;
    }

    public long getPhaseEventNum()
    {
        if (curPhaseNum < iteratorsForPhases.length)
        {
            return iteratorsForPhases[curPhaseNum].getEventIndex();
        }
        return 0;
    }

}
