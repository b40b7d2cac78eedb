/*
 * Per-file record of a backup operation's status, message counts and the log event ranges that
 * belong to the file itself and to its descendants. Ranges are kept in two arrays indexed first by
 * level (six slots) and then by phase (up to 16), each entry being a list of LoggingRange. Setters
 * store a copy and keep the matching message total in step, and getters hand back copies.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.server.FileBackupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;

public class FileBackupInfo implements Serializable
{
	private static final long serialVersionUID = 4279864504686956784L;
	protected FileBackupStatus operation;
	protected long numErrors;
	protected long numWarnings;
	/**
	 * Running total of messages across every range stored for the file itself, kept in step by
	 * setLoggingRanges.
	 */
	protected long numMessages;
	/**
	 * Running total of messages across every stored descendant range, kept in step by
	 * setDescendantRanges.
	 */
	protected long numDescendantMessages;
	protected long descendantErrors;
	protected long descendantWarnings;
	protected ArrayList<ArrayList<LoggingRange>> [] rangesForFile;	// This is a list of all the LogEvent ranges for each phase and log detail level
	/**
	 * Same level-then-phase layout as rangesForFile, updated only through the descendant methods.
	 */
	protected ArrayList<ArrayList<LoggingRange>> [] rangesForDescendants;
	
	@SuppressWarnings("unchecked")
	public FileBackupInfo(FileBackupStatus operation)
	{
	    this.operation = operation;
	    // Six level slots, each left null until a range is first set for that level; a level
	    // outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	    rangesForFile = new ArrayList[6];
	    rangesForDescendants = new ArrayList[6];
	}
	
    public FileBackupStatus getOperation()
    {
        return operation;
    }
	
    public long getNumErrors()
	{
	    return numErrors;
	}
	
	public long getNumWarnings()
	{
	    return numWarnings;
	}
	
	public long getNumMessages()
    {
        return numMessages;
    }
	
    public void increaseDescendantErrors(long increaseErrors)
    {
        descendantErrors += increaseErrors;
    }
    
    public void increaseDescendantWarnings(long increaseWarnings)
    {
        descendantWarnings += increaseWarnings;
    }
    
    public long getNumDescendantMessages()
    {
        return numDescendantMessages;
    }
    
    public long getDescendantErrors()
    {
        return descendantErrors;
    }
    
    public long getDescendantWarnings()
    {
        return descendantWarnings;
    }

    public synchronized void setLoggingRanges(ArrayList<LoggingRange> range, int phase, int level)
	{
		setRangesInternal(rangesForFile, range, phase, level);
	}

	public synchronized void setDescendantRanges(ArrayList<LoggingRange> range, int phase, int level)
	{
	    setRangesInternal(rangesForDescendants, range, phase, level);
	}
	
	/**
	 * Replaces the ranges for one phase and level and adjusts numMessages (or
	 * numDescendantMessages for the descendant ranges) by the difference. For
	 * example, replacing ranges totalling 10 with ranges of 3 and 4 lowers it by 3.
	 */
	private void setRangesInternal(ArrayList<ArrayList<LoggingRange>> [] destinationRanges, ArrayList<LoggingRange> range, int phase, int level)
	{
		// Phases run from 0 to 15; a negative phase fails at the list access below instead.
		if (phase > 15)
			throw new IllegalArgumentException("Max number of phases is 16");
		ArrayList<ArrayList<LoggingRange>> rangesForPhase = destinationRanges[level];
		if (rangesForPhase == null)
		{
			rangesForPhase = new ArrayList<ArrayList<LoggingRange>>();
			destinationRanges[level] = rangesForPhase;
		}
		int replacedNumMessages = 0;
		// Pads the phase list with nulls up to this phase, so nothing was stored there and nothing
		// is subtracted; e.g. setting phase 3 on an empty list adds slots 0 to 3.
		if (rangesForPhase.size() < phase + 1)
        {
            rangesForPhase.ensureCapacity(phase+1);
            for (int curAddOffset = rangesForPhase.size(); curAddOffset < phase + 1; curAddOffset++)
            {
                rangesForPhase.add(curAddOffset, null);
            }
        }
        else
        {
            ArrayList<LoggingRange> replacedRanges = rangesForPhase.get(phase);
            if (replacedRanges != null)
            {
                Iterator<LoggingRange> replaceIter = replacedRanges.iterator();
                while(replaceIter.hasNext())
                {
                    LoggingRange replaceRange = replaceIter.next();
                    if (replaceRange != null)
                        replacedNumMessages += replaceRange.getNumMessages();
                }
            }
        }
		// Stores a shallow copy, so later changes to the caller's list do not alter this record;
		// the LoggingRange objects themselves are shared.
		rangesForPhase.set(phase, (ArrayList<LoggingRange>) range.clone());
		long delta = -replacedNumMessages;
		Iterator<LoggingRange> curRangeIter = range.iterator();
		while (curRangeIter.hasNext())
		{
		    LoggingRange curRange = curRangeIter.next();
		    if (curRange != null)
		        delta += curRange.getNumMessages();
		}
		// A reference comparison picks which total to adjust, so only this object's own two arrays
		// may be passed in.
		if (destinationRanges == rangesForDescendants)
		    numDescendantMessages += delta;
		else
		    numMessages += delta;
	}
	
    public synchronized ArrayList<LoggingRange> getLoggingRanges(int phase, Level level)
    {
        // Maps the log4j Level to a level slot through IndelibleTreeLogFile.getMaxRootNumForLevel
        // before the lookup.
        return internalGetRanges(rangesForFile, phase, IndelibleTreeLogFile.getMaxRootNumForLevel(level));
    }

    public synchronized ArrayList<LoggingRange> getLoggingRanges(int phase, 
            int level)
    {
        return internalGetRanges(rangesForFile, phase, level);
    }
    
	public synchronized ArrayList<LoggingRange> getDescendantRanges(int phase, Level level)
	{
	    return internalGetRanges(rangesForDescendants, phase, IndelibleTreeLogFile.getMaxRootNumForLevel(level));
	}
	
	public synchronized ArrayList<LoggingRange> getDescendantRanges(int phase, int level)
	{
	    return internalGetRanges(rangesForDescendants, phase, level);
	}
	
    /**
     * Returns a shallow copy of the stored list for that phase and level, or a new empty list when
     * the level, phase or entry is absent, so callers never get null or the stored list itself.
     * The array parameter can be either rangesForFile or rangesForDescendants.
     */
    private ArrayList<LoggingRange> internalGetRanges(
            ArrayList<ArrayList<LoggingRange>>[] rangesForDescendants,
            int phase, int level)
    {
        if (phase > 15)
            throw new IllegalArgumentException("Max number of phases is 16");
        ArrayList<ArrayList<LoggingRange>>rangesForPhase = rangesForDescendants[level];
        ArrayList<LoggingRange>returnRange = null;
        if (rangesForPhase != null && phase < rangesForPhase.size() && rangesForPhase.get(phase) != null)
        {
            returnRange = (ArrayList<LoggingRange>) rangesForPhase.get(phase).clone();
        }
        if (returnRange == null)
        {
            returnRange = new ArrayList<LoggingRange>();
        }
        return returnRange;
    }

}
