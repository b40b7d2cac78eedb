package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Walks event numbers of one phase of a log file across a list of ranges, in list order, and
 * returns only events at or above the given level. Each range is read from its start through its
 * finish, both ends included.
 */
public class SinglePhaseLoggingRangeIterator implements
		LoggingRangeIterator {
	IndelibleTreeLogFile logFile;
	ArrayList<LoggingRange>ranges;
	int phase;
	int curRangeNum;
	long curEventNum;
	LoggingRange curRange;
	long numMessages = -1;
	private Level level;
	
	public SinglePhaseLoggingRangeIterator(IndelibleTreeLogFile logFile, ArrayList<LoggingRange>ranges, int phase, Level level)
	{
		if (logFile == null || ranges == null || level == null)
			throw new IllegalArgumentException("logFile, level and ranges must not be null");
		this.logFile = logFile;
		this.ranges = ranges;
		this.phase = phase;
		this.level = level;
		curRangeNum = 0;
		curEventNum = 0;
		// With no ranges, curRange stays null and next() returns null at once.
		if (ranges.size() > 0)
		{
			curRange = ranges.get(curRangeNum);
			curEventNum = curRange.getStart();
		}
	}
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (ranges.size() > 0 && curRangeNum < ranges.size()
				&& curEventNum < ranges.get(ranges.size() - 1).getFinish())
			return true;
		return false;
	}

	public LoggingEvent next()
	{
		LoggingEvent returnEvent;
		while (ranges.size() > 0 && curRangeNum < ranges.size())
		{
			if (curRange != null)
			{
				// Once the current range is used up, jump to the next range's start. After the
				// last range, curRange becomes null and the loop ends.
				if (curEventNum > curRange.getFinish())
				{
					curRangeNum ++;
					if (curRangeNum < ranges.size())
					{
						curRange = ranges.get(curRangeNum);
						curEventNum = curRange.getStart();
					}
					else
					{
						curRange = null;
					}
				}
				if (curRange != null && curEventNum <= curRange.getFinish())
				{
					try
					{
						returnEvent = logFile.getEvent(curEventNum, phase);
						// The counter moves past this event even when the level filter drops it,
						// so the next call carries on after it.
						curEventNum ++;
						// A null event is returned as it is and is not put through the level
						// filter.
						if (returnEvent == null || returnEvent.getLevel().isGreaterOrEqual(level))
							return returnEvent;
					}
					catch (IOException e)
					{
						// A failed read is logged and that event is skipped. The loop goes on with
						// the next number.
						curEventNum ++;
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					} 
					catch (LogFileCorruptedError e)
					{
						curEventNum ++;
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		}
		return null;	// If we finish the loop we're past our end range
	}

	/**
	 * Maps a flat index over all ranges to an event number. For example, with ranges holding 10
	 * and 5 messages, index 12 gives the second range's start + 2.
	 */
	public void setNextEventIndex(long inEventIndex) {
		long eventIndex = inEventIndex;
		curEventNum = 0;
		curRangeNum = 0;
		LoggingRange setRange = null;
		while (eventIndex >= 0 && ranges.size() > curRangeNum)
		{
			setRange = ranges.get(curRangeNum);
			if (eventIndex < setRange.getNumMessages())
			{
				curEventNum = setRange.getStart() + eventIndex;
				curRange = setRange;
				break;
			}
			eventIndex -= setRange.getNumMessages();
			curRangeNum ++;
		}
	}
	
	public LoggingEvent getEventAtIndex(long inEventIndex)
	{
		setNextEventIndex(inEventIndex);
		return next();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new NoSuchMethodError();
	}

	/**
	 * The total is worked out once and cached, so later changes to ranges are not counted.
	 */
	public long getNumMessages() {
		if (numMessages < 0)
		{
			numMessages = 0;
			for (LoggingRange curRange:ranges)
			{
				numMessages += curRange.getNumMessages();
			}
		}
		return numMessages;
	}
	
	/**
	 * Returns the raw event number in the log file, not the flat index taken by setNextEventIndex.
	 */
	public long getEventIndex()
	{
		return curEventNum;
	}
	@Override
	public String toString()
	{
		String returnStr = "# = "+getNumMessages()+" phase = "+phase+" (";
		boolean addComma = false;
		for (LoggingRange curRange:ranges)
		{
			if (addComma)
				returnStr += ", ";
			addComma = true;
			returnStr += curRange.toString();
		}
		returnStr += ")";
		return returnStr;
	}
}
