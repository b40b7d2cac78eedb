/*
 * Declares the remote operations a caller drives for one backup session. These cover wiring up
 * progress reporting, keys and the destination, asking whether a file or directory needs backing
 * up, sending files and directory records, pruning old versions, and then finalizing or discarding
 * the session. Pause, resume and abort, an error counter and identity lookups sit alongside these.
 * Every method declares RemoteException, so callers must handle a failed connection on any call.
 * The status objects returned by the check methods are the same type the backup methods take back.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Because this interface extends Remote, its methods can be called through an RMI stub, and each
 * must declare RemoteException.
 */
public interface RemoteBackupSession extends Remote
{
	/**
	 * The stub RemoteBackupServerProgressIndicatorImpl_Stub implements the progress interface, so
	 * a session holding one can report progress back across the connection.
	 */
	public void setProgress(RemoteBackupServerProgressIndicatorIF progress)
	throws RemoteException;

	public void pushProgressDirectory(BackupItemDirectory inProgressDir)
	throws RemoteException;

	/**
	 * Pop takes no argument, so it can act only on what earlier pushProgressDirectory calls
	 * supplied; the calls are meant to be balanced.
	 */
	public void popProgressDirectory()
	throws RemoteException;


	public void setEncryptKey(PublicKey encryptKey)
	throws RemoteException;
	public void setDecryptKey(PrivateKey decryptKey)
	throws RemoteException;

	public void setDestinationFolderName(String destinationFolderName)
	throws IOException, RemoteException;
	
    public boolean shouldForceNewBaseline(BackupSrc dataSource, BackupDest backupDestination, BackupLoggerPhases phase)
    throws	IOException, RemoteException;

    /**
     * Does anything that needs doing before we scan or write files, e.g. assure that the MoverIF is ready to be
     * written to.
     * @param dataSource
     * @param totalSegments
     * @param backupLogger
     * @throws IOException
     * @throws RemoteException
     * @throws AbortedException 
     */
    public void		prepareForBackup(BackupSrc dataSource, int totalSegments, BackupLoggerPhases backupLogger)
    throws 	IOException, RemoteException, AbortedException;
    
    /**
     * Prepare for actually writing files (may involve setting up files, etc.)
     * @throws IOException
     * @throws AbortedException
     * @throws RemoteException
     */
    public void		prepareToWriteFiles()
    throws IOException, AbortedException, RemoteException;
	/**
	 * The returned FileBackupStatus is the type backupDirectory takes as dirBackupStatus, so a
	 * caller can pass the check's verdict into the write call.
	 */
	public FileBackupStatus backupRequiredForDirectory(FilePath inDirectoryToCheck,
				ClientFileMetaData clientMetaData, String[] filesInDirectory) throws IOException, RemoteException;
	/**
	 * The result is the type backupFile takes as backupStatus.
	 */
	public FileBackupStatus backupRequiredForFile(FilePath inFileToCheck,
			ClientFileMetaData clientMetaData) throws IOException, RemoteException;

	public void backupFile(FilePackage backupFilePackage,
			FileBackupStatus backupStatus) throws IOException, AbortedException, RemoteException;

	public void backupDirectory(FilePath currentDirectory,
			String[] filesInDirectory, ClientFileMetaData clientMetaData,
			boolean directoryContentModified, FileBackupStatus dirBackupStatus) throws IOException, AbortedException, RemoteException;

	public void postProcessDirectory(FilePath backupFile,
			ClientFileMetaData clientMetaData) throws IOException, AbortedException, RemoteException;

	/**
	 * Delete the oldest version out of the backup device, if any.
	 * @return True if more versions remain to be deleted
	 * @throws IOException 
	 * @throws AbortedException 
	 * @throws UserNotFoundException 
	 */
	public boolean deleteOldestVersion() throws AbortedException, IOException, RemoteException, UserNotFoundException;
	
	public void finalizeSource()
	throws AbortedException, IOException, RemoteException;

	/**
	 * Both finalizeSession and discardSession can raise KeysDontMatchException, so a key mismatch
	 * must be handled on either way of closing the session.
	 */
	public void finalizeSession() throws AbortedException, IOException, KeysDontMatchException, RemoteException;

	
	public void discardSession()
	throws AbortedException, IOException, RemoteException, KeysDontMatchException;
	
	public void setExecutingOperationSet(OperationSet operationSet)
	throws RemoteException;
	public OperationSet getExecutingOperationSet()
	throws RemoteException;

    public void incrementNumberOfErrors() 
    throws RemoteException;

    public int getNumberOfErrors()
    throws RemoteException;
    
    public void pause()
    throws RemoteException;

    public void resume()
    throws RemoteException;

    /**
     * The abstract modifier adds nothing here: every interface method is already implicitly public
     * and abstract.
     */
    abstract void abort(AbortReason abortReason)
    throws RemoteException;
    
    public EntityID getMoverID()
    throws RemoteException;
    
    public void setVersionTime(Date versionDate, int dstOffset) 
    throws RemoteException, IOException;
    
    public EntityID getSecurityServerID()
    throws RemoteException;
    
 	/**
	 * Gets security information for this entity 
	 */
	public EntityAuthentication getEntityAuthentication()
	throws RemoteException;
	
	public User getTrashCanOwner()
	throws RemoteException;

	/**
	 * Pairs with getTrashCanOwner.
	 */
	public void setTrashCanOwner(User trashCanOwner)
	throws RemoteException;
	
}
