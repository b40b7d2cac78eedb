/*
 * Holds the state shared by a restore session: the destination it reads from, its logger group,
 * pause/abort control, execution engine, progress indicator, decryption key, version time with
 * incremental level, trash-can owner and restore source. The constructor fixes the destination and
 * loggers, and the other values arrive through setters for the getters to return later. getRoot
 * only works after setRestoreSource has supplied a source. finalizeSession and discardSession are
 * no-op defaults that subclasses may override.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.User;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;

public abstract class RestoreSessionBase implements RestoreSession
{
	protected BackupDest restoreFromDest;
	protected LoggerGroup<RestoreLoggerPhases> loggerGroup;
	protected PauseAbort pauser;
	protected ExecutionEngine engine;
	protected BackupServerProgressIndicatorIF progress;
	protected PrivateKey decryptKey;
	protected OperationSet executingSet;
	/**
	 * Starts at zero and rises by one on each incrementNumberOfErrors call; nothing in this class
	 * resets it.
	 */
	protected int numberOfErrors;
	/**
	 * Free-form values keyed by name that live as long as this session object; any caller may
	 * store or read them.
	 */
	protected HashMap<String, Object>perSessionProperties = new HashMap<String, Object>();
	protected InventoryManager tempInventory;
	protected InventoryID tempInventoryID;
	protected Date versionTime;
	protected int incrementalLevel;
	protected User trashCanOwner;
	protected BackupSrc restoreSource;
	
	public RestoreSessionBase(BackupDest restoreFromDest, LoggerGroup<RestoreLoggerPhases> loggerGroup)
	{
		this.restoreFromDest = restoreFromDest;
		this.loggerGroup = loggerGroup;
	}
	@Override
	public LoggerGroup<RestoreLoggerPhases> getLoggerGroup()
	{
		return loggerGroup;
	}

	public void setPauser(PauseAbort pauser)
	{
		this.pauser = pauser;
	}

	@Override
	public PauseAbort getPauser()
	{
		return pauser;
	}
	
	public void setEngine(ExecutionEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public ExecutionEngine getEngine()
	{
		return engine;
	}

	public void setProgress(BackupServerProgressIndicatorIF progress)
	{
		this.progress = progress;
	}

	@Override
	public BackupServerProgressIndicatorIF getProgress()
	{
		return progress;
	}

	public void setDecryptKey(PrivateKey decryptKey)
	{
		this.decryptKey = decryptKey;
	}
	
	@Override
	public void finalizeSession() throws AbortedException, IOException, KeysDontMatchException
	{
		// Do nothing
	}

	@Override
	public void discardSession() throws AbortedException, IOException
	{
		// Do nothing
	}

	@Override
	public void setExecutingOperationSet(OperationSet executingSet)
	{
		this.executingSet = executingSet;
	}

	@Override
	public void incrementNumberOfErrors()
	{
		numberOfErrors ++;
	}

	@Override
	public int getNumberOfErrors()
	{
		return numberOfErrors;
	}

	@Override
	public BackupDest getRestoreFromDest()
	{
		return restoreFromDest;
	}

	@Override
	public iGeekLogger getDefaultLogger()
	{
		// Delegates to the logger group passed to the constructor, so a session built with a null
		// group fails here.
		return loggerGroup.getDefaultLogger();
	}

	@Override
	public void setPerSessionProperty(String propertyName, Object value)
	{
		// A second put with the same name replaces the earlier value; HashMap also accepts a null
		// name or value.
		perSessionProperties.put(propertyName, value);
	}

	@Override
	public Object getPerSessionProperty(String propertyName)
	{
		// Returns null both for a name never set and for a name set to null; callers cannot tell
		// these apart.
		return perSessionProperties.get(propertyName);
	}
	
	@Override
	public InventoryManager getTempInventory()
	{
		return null;
	}

	@Override
	public void setTempInventory(InventoryManager tempInventory)
	{
		
	}
	
	@Override
	public InventoryID getTempInventoryID()
	{
		return tempInventoryID;
	}

	@Override
	public void setTempInventoryID(InventoryID tempInventoryID)
	{
		this.tempInventoryID = tempInventoryID;
	}
	
	/**
	 * The time and level are always set together, so getVersionTime and getIncrementalLevel
	 * describe the same version.
	 */
	@Override
	public void setVersionTime(Date versionTime, int incrementalLevel)
	{
		this.versionTime = versionTime;
		this.incrementalLevel = incrementalLevel;
	}
	
	@Override
	public Date getVersionTime()
	{
		return versionTime;
	}

	@Override
	public int getIncrementalLevel()
	{
		return incrementalLevel;
	}

	@Override
	public User getTrashCanOwner()
	{
		return trashCanOwner;
	}

	public void setTrashCanOwner(User trashCanOwner)
	{
		this.trashCanOwner = trashCanOwner;
	}
	
	@Override
	public RestoreFileDescriptor getRoot() throws IOException
	{
		// Fails fast with a message naming the missing setting instead of passing a null source on
		// to the lookup.
		if (restoreSource == null)
			throw new IllegalArgumentException("restoreSource must be set");
		// Root lookup is delegated to getRootForSource with the source currently set, so changing
		// the source changes the root returned.
		return getRootForSource(getRestoreSource());
	}
	@Override
	public void setRestoreSource(BackupSrc restoreSource) {
		this.restoreSource = restoreSource;
		
	}
	
	public BackupSrc getRestoreSource()
	{
		return restoreSource;
	}
}
