/*
 * Remote interface through which a client drives one restore session: it sets the decryption key,
 * version time and restore source, loads the inventory, and browses sources, roots and file
 * versions.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.util.Date;

public interface RemoteRestoreSession extends Remote
{
	/**
	 * Can end with AbortedException; abortInventoryLoad is the remote call that asks a running
	 * load to stop.
	 */
	public void loadInventory() throws RemoteException, IOException, NotFinalDiscException, AbortedException;
	
	public void abortInventoryLoad() throws RemoteException;
	
	public void setDecryptKey(PrivateKey newDecryptKey) throws RemoteException;
	
	/**
	 * The date and the incremental level are set together in one call.
	 */
	public void setVersionTime(Date newVersionTime, int incrementalLevel) throws RemoteException;

	public RemoteRestoreFileDescriptor getRootForSource(BackupSrc source) throws RemoteException, IOException;
	
	public BackupSrc[] getSources() throws RemoteException, IOException;
	
	/**
	 * Lists the versions held for one path under the given source.
	 */
	public VersionInfo[] listVersionsForSource(BackupSrc source, FilePath filePath) throws RemoteException, IOException;
	
	public void setTrashCanUser(User user) throws RemoteException;

	public BackupSrc getRestoreSource() throws RemoteException;

	public void setRestoreSource(BackupSrc source) throws RemoteException;
}
