/*
 * Backup action for encrypted destinations: it runs the inherited backup server setup unchanged
 * and then gives the backup session the destination's encryption key.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.util.Date;

public class EncryptedBackupExecutionAction extends BackupExecutionAction {

	static final long serialVersionUID = -4949236421815367259L;
	
	void setupBackupServer(BackupDest curBackupDest, Date versionTime, User trashCanOwner, 
                                    BackupServerProgressIndicator progress, ExecutionEngine engine,
                                    ExecutionEnginePauseAbort pauser) throws AbortedException, IOException, KeysDontMatchException
	{
		super.setupBackupServer(curBackupDest, versionTime, trashCanOwner, progress, engine, pauser);
		// The key is set only after the inherited setup returns, so an abort, I/O error or key
		// mismatch raised there propagates before any key is applied.
		backupSession.setEncryptKey(curBackupDest.getEncryptionKeys().getEncryptionKey());
	}
}
