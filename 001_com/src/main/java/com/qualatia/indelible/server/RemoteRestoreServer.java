package com.qualatia.indelible.server;

import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface RemoteRestoreServer extends Remote
{
	public RemoteRestoreSession startRestoreSession() throws RemoteException, IOException, AbortedException;
	/**
	 * Gets the dates of the backup roots available on this server for a source
	 * @param src - the backup source
	 * @return the root dates
	 * @throws IOException 
	 * @throws RemoteException 
	 */
	public Date [] getRootDates(BackupSrc src) throws RemoteException, IOException;
	
	public void close() throws IOException, RemoteException, AbortedException;

    public InventoryID getTempInventoryID() throws RemoteException;

}
