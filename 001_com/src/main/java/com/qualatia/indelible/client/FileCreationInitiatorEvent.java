/*
 * Describes a wait for a backup set to reach a number of files and bytes. It matches a later event
 * for the same set once either count in that event is higher.
 */
package com.qualatia.indelible.client;

public class FileCreationInitiatorEvent extends InitiatorEvent 
{
	private static final long serialVersionUID = 2805987158607060229L;
	private BackupSet backupSet;
	private long numFiles;
	private long numBytes;
	public FileCreationInitiatorEvent(BackupSet backupSet, long numFilesToWaitFor, long numBytesToWaitFor) 
	{
		this.backupSet = backupSet;
		numFiles = numFilesToWaitFor;
		numBytes = numBytesToWaitFor;
	}
	
	public long getNumFiles() {
		return numFiles;
	}
	public long getNumBytes() {
		return numBytes;
	}
	
	public BackupSet getBackupSet()
	{
		return backupSet;
	}
	@Override
	public boolean eventMatches(InitiatorEvent checkObject) 
	{
		// An event holding a null backup set never matches anything.
		if (checkObject == null || backupSet == null)
			return false;
		if (checkObject instanceof FileCreationInitiatorEvent == false)
			return false;
		FileCreationInitiatorEvent checkEvent = (FileCreationInitiatorEvent)checkObject;

		if (!backupSet.equals(checkEvent.getBackupSet()))
			return false;
		// Both comparisons are strict. Waiting for 10 files and 1000 bytes, an event with 11 files
		// and 0 bytes matches, but one with exactly 10 files and 1000 bytes does not.
		if (checkEvent.getNumFiles() > numFiles || checkEvent.getNumBytes() > numBytes)
			return true;
		return false;
	}
}
