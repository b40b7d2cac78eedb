/*
 * Remote interface a client polls for executor status and buffered log messages; it sets a
 * batching threshold and releases the monitor when done.
 */
package com.qualatia.indelible.client.executor;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ExecutorMonitor extends Remote
{

	public ExecutorStatusInfo getStatus(long waitForStatusChangeMax) throws IOException;
	public void setMessageSendThreshold(int sendThreshold) throws RemoteException;
	public void release() throws RemoteException;

}
