/*
 * Holds the state and services of one restore: pauser, execution engine, progress indicator,
 * logger group, decryption key, string-keyed session properties, error count, temporary inventory
 * and its ID, restore source, version time with incremental level, and trash can owner. It also
 * offers inventory loading and abort, finalize or discard at the end, and queries for roots,
 * sources, versions and deleted names. RemoteRestoreSessionImpl forwards its remote calls to this
 * interface and installs a PauseAbort through setPauser.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Date;

public interface RestoreSession
{
	/**
	 * Called by the single-argument RemoteRestoreSessionImpl constructor with the PauseAbort it
	 * creates.
	 */
	public void setPauser(PauseAbort pauser);
	public PauseAbort getPauser();
	public void setEngine(ExecutionEngine engine);
	public ExecutionEngine getEngine();
	public void setProgress(BackupServerProgressIndicatorIF progress);
	public BackupServerProgressIndicatorIF getProgress();
	public LoggerGroup<RestoreLoggerPhases> getLoggerGroup();
	public void setDecryptKey(PrivateKey decryptKey);
	/**
	 * Stores any object under a string key for the life of the session.
	 */
	public void setPerSessionProperty(String key, Object value);
	public Object getPerSessionProperty(String key);
	public void loadInventory() throws IOException, AbortedException;
	/**
	 * Reached from the remote abortInventoryLoad call while loadInventory may be running.
	 */
	public void abortInventoryLoad();
	/**
	 * Unlike discardSession, this can also fail with KeysDontMatchException.
	 */
	public void finalizeSession() throws AbortedException, IOException, KeysDontMatchException;
	public void discardSession() throws AbortedException, IOException;
	public void setExecutingOperationSet(OperationSet executingOperationSet);
	/**
	 * Paired with getNumberOfErrors, which returns the running total.
	 */
	public void incrementNumberOfErrors();
	public int getNumberOfErrors();
	public BackupDest getRestoreFromDest();
	public iGeekLogger getDefaultLogger();
	public String[] getDeletedFileNames(FilePath filePath) throws IOException;
	public RestoreFileDescriptor getRootForSource(BackupSrc backupSrc) throws IOException;
	public RestoreFileDescriptor getRoot() throws IOException;
	public InventoryManager getTempInventory();
	public void setTempInventory(InventoryManager tempInventory);
	public InventoryID getTempInventoryID();
	/**
	 * Set together with setTempInventory above; this interface does not tie the two values to each
	 * other.
	 */
	public void setTempInventoryID(InventoryID tempInventoryID);
	public BackupSrc[] listSources() throws IOException;
	public void setRestoreSource(BackupSrc source);
	public BackupSrc getRestoreSource();
	public VersionInfo[] listVersionsForSource(BackupSrc srcToList, FilePath filePath) throws IOException;
	/**
	 * Sets the date and level together; getVersionTime and getIncrementalLevel read them back
	 * separately.
	 */
	public void setVersionTime(Date newVersionTime, int incrementalLevel);
	public Date getVersionTime();
	public int getIncrementalLevel();
	/**
	 * The target of the remote setTrashCanUser call.
	 */
	public void setTrashCanOwner(User trashCanOwner);
	public User getTrashCanOwner();
}
