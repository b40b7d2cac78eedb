/*
 * Contract for one backup session between a source volume and a BackupDest. Setters supply
 * collaborators before work starts: the engine, the pauser, progress, keys, destination folder and
 * version time. backupRequiredForFile and backupRequiredForDirectory return a FileBackupStatus,
 * the type that backupFile, backupDirectory and the progress indicator then take. A session ends
 * through finalizeSource together with finalizeSession, or else through discardSession.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.BackupScanner;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Declared as an interface so each destination type can supply its own session.
 */
public interface BackupSession {
	
	public abstract void setTrashCanOwner(User trashCanOwner);
	public abstract User getTrashCanOwner();
	public abstract void setPauser(PauserControlleeIF pauser);
	public abstract void setEngine(ExecutionEngine engine);
	public abstract ExecutionEngine getEngine();
	public abstract void setProgress(
			BackupServerProgressIndicatorIF currentProgress);
	/**
	 * Takes a BackupItemDirectory while popProgressDirectory takes nothing, so the matching pop
	 * acts on whatever was pushed last.
	 */
	public abstract void pushProgressDirectory(BackupItemDirectory currentDirectory);
	public abstract void popProgressDirectory();
	/**
	 * The public key is for encrypting and the private key for decrypting; they are set
	 * separately.
	 */
	public abstract void setEncryptKey(PublicKey encryptKey);
	public abstract void setDecryptKey(PrivateKey decryptKey);
	public abstract void setDestinationFolderName(
			String destinationFolderName) throws IOException;
	/**
	 * Returns a boolean from the source, the destination and a logger, and may throw IOException
	 * while deciding.
	 */
	public abstract boolean shouldForceNewBaseline(BackupSrc backupSrc,
			BackupDest backupDest, BackupLoggerPhases logger) throws IOException;
	public abstract void prepareForBackup(BackupSrc backupSrc,
			int backupVersionNumber, BackupLoggerPhases logger) throws IOException, AbortedException;
	public abstract void prepareToWriteFiles() throws IOException, AbortedException;
	/**
	 * The directory check also receives the names of the directory's entries, which the file check
	 * does not need.
	 */
	public abstract FileBackupStatus backupRequiredForDirectory(FilePath path, 
			ClientFileMetaData currentChecksum, 
			String[] directoryContents) throws IOException;
	public abstract FileBackupStatus backupRequiredForFile(FilePath path,
			ClientFileMetaData currentChecksum) throws IOException;
	/**
	 * Takes the status returned earlier by backupRequiredForFile together with the package to
	 * write.
	 */
	public abstract void backupFile(FilePackage pathForWriting,
			FileBackupStatus fileBackupStatus) throws IOException, AbortedException, RemoteException;
	public abstract void backupDirectory(FilePath path, String[] children,
			ClientFileMetaData currentChecksum, boolean backupRequired,
			FileBackupStatus directoryBackupStatus) throws IOException, AbortedException;
	/**
	 * Works through a queue from FileOperationQueueReader with the given scanner, and can be
	 * stopped through AbortedException.
	 */
	public abstract void processQueue(FileOperationQueueReader queueToRunOn, BackupScanner scanner) throws AbortedException, IOException;
	public abstract void postProcessDirectory(FilePath filePath,
			ClientFileMetaData curChecksum) throws IOException, AbortedException;
	/**
	 * Also declares UserNotFoundException, unlike the other methods here.
	 */
	public abstract boolean deleteOldestVersion() throws AbortedException, IOException, 
			UserNotFoundException;
	/**
	 * Finalizes the part of the backup session that reads data from the local volume
	 * 
	 * @throws IOException
	 * @throws AbortedException
	 */
	public abstract void finalizeSource() throws IOException,
			AbortedException;
	/**
	 * Finalize the session on the server
	 * 
	 * @throws AbortedException
	 * @throws IOException
	 * @throws KeysDontMatchException 
	 */
	public abstract void finalizeSession() throws AbortedException, IOException, KeysDontMatchException ;
	
	/**
	 * Declares the same exceptions as finalizeSession, including KeysDontMatchException.
	 */
	public abstract void discardSession() throws AbortedException, IOException,
			KeysDontMatchException;
	
	public abstract void setExecutingOperationSet(OperationSet operationSet);

	public abstract OperationSet getExecutingOperationSet();

	/**
	 * Pairs with getNumberOfErrors, which returns the count built up by these calls.
	 */
	public abstract void incrementNumberOfErrors();

	public abstract int getNumberOfErrors();

	public abstract BackupDest getDestination();

	public abstract iGeekLogger getDefaultLogger();

	/**
	 * Takes both a time and a level, and can fail with IOException.
	 */
	public abstract void setVersionTime(Date backupTime, int backupLevel) throws IOException;

	public abstract void setCopying(boolean copying);

	public abstract void setScanning(boolean scanning);
}
