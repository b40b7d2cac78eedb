package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.BackupScanner;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;

/**
 * Runs the scan of a backup on its own thread. Whatever the scan throws is kept and thrown again on
 * the backup thread by checkAndThrowExceptionsOrErrors once the scanner thread has been joined.
 */
class ScannerRunnable implements Runnable
{
	private BackupExecutionAction action;
	private BackupSession backupSession;
	private BackupScanner scanner;
	private BackupServerProgressIndicator progress;
	private volatile Throwable thrown;

	public ScannerRunnable(BackupExecutionAction action, BackupSession backupSession, BackupScanner scanner,
			BackupServerProgressIndicator progress)
	{
		this.action = action;
		this.backupSession = backupSession;
		this.scanner = scanner;
		this.progress = progress;
	}

	public void run()
	{
		try
		{
			action.scan(backupSession, scanner, progress);
		}
		catch (Throwable t)
		{
			thrown = t;
		}
	}

	public void checkAndThrowExceptionsOrErrors()
	{
		Throwable checkThrown = thrown;
		if (checkThrown instanceof RuntimeException)
			throw (RuntimeException)checkThrown;
		if (checkThrown instanceof Error)
			throw (Error)checkThrown;
		if (checkThrown != null)
			throw new IllegalStateException("Scanner failed", checkThrown);
	}
}
