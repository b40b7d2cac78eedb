/*
 * Incremental backup session that also holds the staging directory used while writing a CD/DVD
 * backup, set and read through its accessors.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.ClientFile;

import java.io.IOException;

public class LocalCDDVDBackupSession extends LocalIncrementalBackupSession
{
    
    /**
     * Null until setCurrentStagingDir is first called.
     */
    private ClientFile currentStagingDir;

    public LocalCDDVDBackupSession(InternalBackupServer server, LocalBackupDest destination, LoggerGroup<BackupLoggerPhases> loggerGroup)
    {
        super(server, destination, loggerGroup);
    }

    public ClientFile getCurrentStagingDir() 
    {
        return currentStagingDir;
    }

    public void setCurrentStagingDir(ClientFile currentStagingDir) throws IOException
    {
        this.currentStagingDir = currentStagingDir;
    }

}
