/*
 * Pairs a FileOperationQueueID with the BackupSetFSEventListener tied to it, in a mutable holder
 * visible only within this package. The constructor stores both values without checks, so either
 * one may be null.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.executor.BackupSetFSEventListener;
import com.qualatia.indelible.oid.FileOperationQueueID;

class QueueListenerInfo {
	
	private FileOperationQueueID queueID;
	private BackupSetFSEventListener listener;
	
	public QueueListenerInfo(FileOperationQueueID inQueueID, BackupSetFSEventListener inListener)
	{
		queueID = inQueueID;
		listener = inListener;
	}

	public BackupSetFSEventListener getListener() {
		return listener;
	}

	public void setListener(BackupSetFSEventListener listener) {
		this.listener = listener;
	}

	public FileOperationQueueID getQueueID() {
		return queueID;
	}

	public void setQueueID(FileOperationQueueID queueID) {
		this.queueID = queueID;
	}

}
