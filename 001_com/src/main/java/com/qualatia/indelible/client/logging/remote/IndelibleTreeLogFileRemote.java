/*
 * Declares the remote face of a tree-shaped log file. Items are reached from getRoot,
 * getRootsForLevel or getLogFileItemForPath, and getChild takes a parent item and a child name.
 * Logging ranges can then be asked for an item, its descendants, a phase or the whole log, some
 * with a log4j Level argument. Because the interface extends Remote, java.rmi requires each method
 * to declare RemoteException, and TreeLogFileItem and FilePath values cross the wire as arguments
 * and results.
 */
package com.qualatia.indelible.client.logging.remote;

import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.log4j.Level;

public interface IndelibleTreeLogFileRemote extends Remote
{
    public TreeLogFileItem getChild(TreeLogFileItem parent, String childName)
        throws IOException, RemoteException;
    public TreeLogFileItem getLogFileItemForPath(FilePath getPath)
        throws IOException, RemoteException;
    /**
     * Range queries return a LoggingRangeIteratorRemote instead of a collection of ranges.
     */
    public LoggingRangeIteratorRemote getLoggingRangesForFile(TreeLogFileItem item)
        throws IOException, RemoteException;
    public LoggingRangeIteratorRemote getLoggingRangesForItem(TreeLogFileItem item, Level level)
        throws IOException, RemoteException;
    public LoggingRangeIteratorRemote getDescendentRangesForItem(TreeLogFileItem item)
        throws IOException, RemoteException; 
    public LoggingRangeIteratorRemote getDescendentRangesForItem(TreeLogFileItem item, Level level)
        throws IOException, RemoteException;
    public LoggingRangeIteratorRemote getLoggingRangesForFileAndPhase(TreeLogFileItem item, int logPhase, Level level)
        throws IOException, RemoteException;
    public LoggingRangeIteratorRemote getDescendentRangesForFileAndPhase(TreeLogFileItem item, int logPhase, Level level)
        throws IOException, RemoteException;
    public TreeLogFileItem getRoot()
        throws IOException, RemoteException;
    /**
     * From here on the methods declare only RemoteException, so an implementation cannot let a
     * checked IOException escape them.
     */
    public TreeLogFileItem [] getRootsForLevel(Level level)
    	throws RemoteException;
    public int getTotalEntries()
    	throws RemoteException;
    public LoggingRangeIteratorRemote getLoggingRangesForPhase(int logPhase)
        throws RemoteException;
    public LoggingRangeIteratorRemote getLoggingRangesForPhase(int logPhase, Level level)
        throws RemoteException;
    public LoggingRangeIteratorRemote getCompleteLoggingRange()
    	throws RemoteException;
    public LoggingRangeIteratorRemote getCompleteLoggingRange(Level level)
    	throws RemoteException;
    public FilePath getLogDirPath() throws RemoteException; 
}
