/*
 * Wraps a call to action.processQueue(scanner) as a Runnable so that it can be handed to a thread.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.BackupScanner;

class ProcessQueueRunnable implements Runnable {
	private BackupExecutionAction action;
	private BackupScanner scanner;
	
	public ProcessQueueRunnable(BackupExecutionAction action, BackupScanner scanner) {
		this.action = action;
		this.scanner = scanner;
	}

	public void run()
	{
		action.processQueue(scanner);
	}
}
