/*
 * A backup action that, once the base class has set up the backup server, gives the backup session
 * the destination's encryption key.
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

	@Override
	void setupBackupServer(BackupDest curBackupDest, Date versionTime,
			User trashCanOwner,
			BackupServerProgressIndicator progress, ExecutionEngine engine, ExecutionEnginePauseAbort pauser) throws AbortedException, IOException, KeysDontMatchException
	{
		super.setupBackupServer(curBackupDest, versionTime, trashCanOwner, progress, engine, pauser);
		// Set only after the base setup returns, using the key taken from the destination's
		// encryption keys.
		backupSession.setEncryptKey(curBackupDest.getEncryptionKeys().getEncryptionKey());
	}
	
	

}
