/*
 * Callback told when a backup set's queued item and byte counts change.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.BackupSet;

public interface BackupSetQueueChangeListener 
{
	public void queuedFileChange(BackupSet changedBackupSet, long numItemsChanged, long numBytesChanged);
}
