/*
 * Local restore session that forwards inventory loading, source listing, version listing and
 * deleted-name queries to the RestoreServer it was built with. It passes itself on each call so
 * the server works against this session's source and state.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.FilePath;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;

public class LocalRestoreSession extends RestoreSessionBase 
{
	/**
	 * Set once in the constructor. Subclasses cast it to the server type they were constructed
	 * with.
	 */
	protected RestoreServer restoreServer;

	public LocalRestoreSession(RestoreServer server, BackupDest restoreSource, LoggerGroup<RestoreLoggerPhases> loggerGroup)
	{
		super(restoreSource, loggerGroup);
		this.restoreServer = server;
	}

	public void loadInventory() throws IOException, AbortedException {
		restoreServer.loadInventory(this);
	}

	public void abortInventoryLoad() {
		// Signals the pauser inherited from RestoreSessionBase with a user-initiated abort reason.
		// It returns right away and does not wait for a running loadInventory to finish.
		pauser.abort(AbortReason.kUserInitiatedAbort);
	}

    @Override
    public String[] getDeletedFileNames(FilePath partialPath) throws IOException
    {
        return restoreServer.getDeletedFileNames(this, partialPath);
    }

    @Override
	public RestoreFileDescriptor getRootForSource(BackupSrc source) throws IOException
	{
		return restoreServer.getRootForSource(this, source);
	}

	public BackupSrc [] listSources() throws IOException
	{
		return restoreServer.listSources(this);
	}

	@Override
	public VersionInfo[] listVersionsForSource(BackupSrc source, FilePath path) throws IOException
	{
		return restoreServer.listVersionsForSource(this, source, path);
	}
	
	public RestoreServer getRestoreServer()
	{
		return restoreServer;
	}
}
