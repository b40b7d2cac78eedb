/*
 * Read side of the file operation queue, exported over RMI. Every method here also has an entry in
 * the skeleton's operation table.
 */
package com.qualatia.indelible.client.operationqueue;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteFileOperationQueueReader extends Remote
{
    /**
     * The skeleton passes waitTime through unchanged. A QueueEmptyException thrown here reaches
     * the remote caller through dispatch.
     */
    public RemoteBackupItem getNext(long waitTime) throws IOException, RemoteException, QueueEmptyException;
    public int getNumQueuedObjects() throws RemoteException;
    public boolean isFinished() throws RemoteException;
    public void setFinished() throws RemoteException;

    public long getCacheHits() throws RemoteException;
    public long getCacheMisses() throws RemoteException;
    public long getTotalObjectsAdded() throws RemoteException;

    public void open() throws IOException, RemoteException;
    public boolean isOpen() throws RemoteException;
    public void close() throws IOException, RemoteException;

}
