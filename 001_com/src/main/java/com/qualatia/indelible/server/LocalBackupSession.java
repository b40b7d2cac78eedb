/*
 * Holds the per-session state of a backup and forwards each backup step to an
 * InternalBackupServer, passing itself so the server can read and store that state. Callers use
 * the session rather than the server, and each forwarding method adds the session's pauser, its
 * progress indicator or a logger picked from the logger group by backup phase. Apart from the
 * forwarded calls, the class mostly holds values set during a run, such as roots, inventories,
 * keys and incremental info. prepareForBackup starts work on each source, and finalizeSession or
 * discardSession ends the session and closes the server.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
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
 * Contains enough structure to act as the destination for any backup process we might implement
 *
 */
public class LocalBackupSession extends BackupSessionBase
{
	/**
	 * The server that every step is forwarded to; it is set in the constructor and nothing in this
	 * class replaces it.
	 */
	protected InternalBackupServer server;
	private Volume rootVolume;
	/**
	 * Error count for the current source; prepareForBackup resets it to zero and each
	 * incrementNumberOfErrors call adds one.
	 */
	protected int numberOfErrors;
	protected ExecutionEngine engine;
	/**
	 * An opaque value the server side may attach to the session; this class only stores and
	 * returns it.
	 */
	protected Object serverSessionInfo;
	protected LoggerGroup<BackupLoggerPhases> loggerGroup;
	protected OperationSet executingOperationSet;
	protected FilePath notPresentPath;
	/**
	 * The inventories and workingRoot are only stored here; other code sets and reads them through
	 * the accessors.
	 */
	private InventoryManager newInventory;
	private ClientFile destinationRoot;
	private ClientFile workingRoot;
	private String destinationFolderName;
	/**
	 * Created along with the session, so the incremental getters and setters below can delegate to
	 * it without creating it first.
	 */
	protected SessionIncrementalInfo incrementalInfo = new SessionIncrementalInfo();
	private InventoryManager tempInventory;
	private User trashCanOwner;
	
	/**
	 * The trashCanOwner given here is only a starting value, because prepareForBackup overwrites
	 * it with each source's backup set user.
	 */
	public LocalBackupSession(InternalBackupServer server, BackupDest destination, LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
	{
		super(destination, loggerGroup);
		this.server = server;
		this.destination = destination;
		this.loggerGroup = loggerGroup;
		this.trashCanOwner = trashCanOwner;
	}

	public Volume getRootVolume() {
		return rootVolume;
	}

	public void setRootVolume(Volume rootVolume) {
		this.rootVolume = rootVolume;
	}
	
	/**
	 * The pauser is an inherited field, and the value set here is the one every forwarding call
	 * hands to the server for pausing and aborting.
	 */
	public void setPauser(PauserControlleeIF pauser)
	{
		this.pauser = pauser;
	}
	
	public PauserControlleeIF getPauser()
	{
		return pauser;
	}
	
	/**
	 * Records the owner, source and level and zeroes the error count before calling the server, so
	 * the server, which receives this session, already sees the new source's values.
	 */
	public void prepareForBackup(BackupSrc currentSrc, int incrementalLevel, BackupLoggerPhases backupPhase)
			throws IOException, AbortedException {
		setTrashCanOwner(currentSrc.getBackupSetUser());
		setCurrentSource(currentSrc);
		this.incrementalLevel = incrementalLevel;
		numberOfErrors = 0;
		server.prepareForBackup(this, currentSrc, incrementalLevel, loggerGroup.getLoggerForPhase(backupPhase));
	}

	/**
	 * The keys live in inherited fields; nothing in this class reads them itself.
	 */
	public void setDecryptKey(PrivateKey decryptKey) {
		this.decryptKey = decryptKey;
	}

	public PrivateKey getDecryptKey() {
		return decryptKey;
	}

	public PublicKey getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(PublicKey encryptKey) {
		this.encryptKey = encryptKey;
	}

	/**
	 * Check to see if a category backup is required for this directory
	 * 
	 * @param pathToCheck
	 *            The path to check
	 * @param checkMD
	 *            The current metadata for the directory
	 * @throws IOException 
	 */
	public FileBackupStatus backupRequiredForDirectory(FilePath pathToCheck,
			ClientFileMetaData checkMD, String[] sourceDirectoryListing) throws IOException
	{
		return server.backupRequiredForDirectory(this, pathToCheck, checkMD, sourceDirectoryListing);
	}

	/**
	 * Check to see if a category backup is required for this file
	 * 
	 * @param pathToCheck
	 *            The path to check
	 * @param checkMD
	 *            The current metadata for the file
	 * @throws IOException 
	 */
	public FileBackupStatus backupRequiredForFile(FilePath pathToCheck,
			ClientFileMetaData checkMD) throws IOException
	{
		return server.backupRequiredForFile(this, pathToCheck, checkMD);
	}

	/**
	 * Passes the session's own pauser, so directory post-processing can be paused or aborted.
	 */
	public void postProcessDirectory(FilePath directoryToPostProcess,
			ClientFileMetaData sourceMD) throws IOException, AbortedException
	{
		server.postProcessDirectory(this, directoryToPostProcess, sourceMD, pauser);
	}

	public void finalizeSource() throws IOException, AbortedException
	{
		server.finalizeSource(this);
	}
	
	/**
	 * Finalizes with discard set to true, and close sits in a finally block, so it runs even when
	 * finalizing throws; an exception from close then replaces the earlier one.
	 */
	public void discardSession() throws IOException, AbortedException, KeysDontMatchException
	{
		try
		{
			server.finalizeSession(this, true, logger, pauser);
		}
		finally
		{
			server.close(pauser);
		}
		
	}
	/**
	 * Finalizes with discard set to false and then closes; here close is reached only when
	 * finalizeSession returns normally, so an exception from it skips the close call.
	 */
	public void finalizeSession() throws IOException, AbortedException, KeysDontMatchException
	{
		server.finalizeSession(this, false, logger, pauser);
		server.close(pauser);
	}

	/**
	 * The server decides which version is oldest and what the boolean means; it is returned
	 * unchanged.
	 */
	public boolean deleteOldestVersion() throws AbortedException, IOException, UserNotFoundException
	{
		return server.deleteOldestVersion(this, pauser);
	}



	public void prepareToWriteFiles() throws IOException, AbortedException
	{
		server.prepareToWriteFiles(this, pauser);
	}


	/**
	 * The server gets the logger for the caller's phase from the group, not the default logger.
	 */
	public boolean shouldForceNewBaseline(BackupSrc src, BackupDest dest,
			BackupLoggerPhases backupPhase) throws IOException
	{
		return server.shouldForceNewBaseline(this, src, dest, loggerGroup.getLoggerForPhase(backupPhase));
	}



	public int getNumberOfErrors()
	{
		return numberOfErrors;
	}
	public void incrementNumberOfErrors()
	{
		numberOfErrors ++;
	}

	public ExecutionEngine getEngine()
	{
		return engine;
	}

	public void setEngine(ExecutionEngine engine)
	{
		this.engine = engine;
	}

	protected void setServerSessionInfo(Object serverSessionInfo)
	{
		this.serverSessionInfo = serverSessionInfo;
	}

	protected Object getServerSessionInfo()
	{
		return serverSessionInfo;
	}

	public void backupFile(FilePackage sourceFilePackage, FileBackupStatus status) throws IOException, AbortedException, RemoteException
	{
		server.backupFile(this, sourceFilePackage, pauser, status);
	}

	/**
	 * Like backupFile, but it also passes the inherited progress indicator to the server.
	 */
	public void backupDirectory(FilePath sourcePath, String[] sourceList,
			ClientFileMetaData sourceMD, boolean isMountPoint, FileBackupStatus status)
			throws IOException, AbortedException
	{
		server.backupDirectory(this, sourcePath, sourceList, sourceMD, isMountPoint, pauser, progress, status);
	}

	public BackupDest getDestination()
	{
		return destination;
	}

	/**
	 * Reports the server's status, not any state held by the session.
	 */
	@Override
	protected EngineStatus getStatusForBackingUp()
	{
		return server.getStatusForBackingUp();
	}

	/**
	 * The default logger comes from the group, while prepareForBackup and shouldForceNewBaseline
	 * use phase-specific loggers.
	 */
	@Override
	public iGeekLogger getDefaultLogger()
	{
		return loggerGroup.getDefaultLogger();
	}
	
	public void setExecutingOperationSet(OperationSet executingSet)
	{
		this.executingOperationSet = executingSet;
	}
	
	public OperationSet getExecutingOperationSet()
	{
		return executingOperationSet;
	}
	
	public LoggerGroup<BackupLoggerPhases> getLoggerGroup()
	{	
		return loggerGroup;
	}

	public FilePath getNotPresentPath() {
		return notPresentPath;
	}

	public void setNotPresentPath(FilePath notPresentPath) {
		this.notPresentPath = notPresentPath;
	}
	
	public InventoryManager getNewInventory() {
		return newInventory;
	}
	
	public void setNewInventory(InventoryManager newInventory) {
		this.newInventory = newInventory;
	}

	/**
	 * Returns the same destinationRoot field as getDestinationRoot, so both names reach the one
	 * value set by setDestinationRoot.
	 */
	public ClientFile getBaseRoot()
	{
		return destinationRoot;
	}
	
	public ClientFile getWorkingRoot()
	{
		return workingRoot;
	}

	public void setWorkingRoot(ClientFile workingRoot) {
		this.workingRoot = workingRoot;
	}

	public void setDestinationRoot(ClientFile destinationRoot)
	{
		this.destinationRoot = destinationRoot;
	}
	
	public ClientFile getDestinationRoot()
	{
		return destinationRoot;
	}

	public String getDestinationFolderName() {
		return destinationFolderName;
	}

	/**
	 * The body only stores the name and never throws the declared IOException.
	 */
	public void setDestinationFolderName(String destinationFolderName) throws IOException {
		this.destinationFolderName = destinationFolderName;
	}

	/**
	 * The incremental directory name, root and last incremental inventory are kept in
	 * incrementalInfo, not in fields of this class.
	 */
	public String getIncrementalDirName() {
		return incrementalInfo.getIncrementalDirName();
	}

	public void setIncrementalDirName(String incrementalDirName) {
		incrementalInfo.setIncrementalDirName(incrementalDirName);
	}

	public ClientFile getIncrementalRoot() {
		return incrementalInfo.getIncrementalRoot();
	}
	
	public void setIncrementalRoot(ClientFile incrementalRoot) {
		incrementalInfo.setIncrementalRoot(incrementalRoot);
	}

	public InventoryManager getLastIncrementalInventory() {
		return incrementalInfo.getLastIncrementalInventory();
	}

	public void setLastIncrementalInventory(InventoryManager lastIncrementalInventory) {
		incrementalInfo.setLastIncrementalInventory(lastIncrementalInventory);
	}
	
	/**
	 * The incremental level travels with the time, and for any other destination type the call
	 * does nothing, so the stored info keeps its earlier time.
	 */
	public void setVersionTime(Date newVersionTime, int incrementalLevel) throws IOException
	{
		// Only local file system destinations keep incremental version info here
		if (destination instanceof LocalFSBackupDest)
			incrementalInfo.setVersionTime((LocalFSBackupDest)destination, newVersionTime, incrementalLevel);
	}

	public InventoryManager getTempInventory() {
		return tempInventory;
	}

	public void setTempInventory(InventoryManager tempInventory) {
		this.tempInventory = tempInventory;
	}

	public User getTrashCanOwner() {
		return trashCanOwner;
	}

	public void setTrashCanOwner(User trashCanOwner) {
		this.trashCanOwner = trashCanOwner;
	}
}
