/*
 * Abstract, serializable description of where a backup goes, holding an option bit mask,
 * encryption keys and hint, the user the backup set runs as, a list of source root paths and a
 * backup date. Subclasses supply the backup and restore servers, the destination type, the name
 * and the key-change check, while this base class keeps the state and gives default space and
 * availability answers. Options are rebuilt as a new BackupDestOption on every change, so that
 * class's normalising rules are applied to each combined mask. srcPathList is never created in
 * this class, so the addSourceRoot overloads do nothing until a subclass assigns it.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.FileList;
import com.qualatia.util.FileListIterator;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.Volume;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class specifies a destination to backup files to.
 */
public abstract class BackupDest  implements Serializable
{
	/**
	 * Each shared constant goes through the BackupDestOption constructor, so kIncrementalDest
	 * already carries the create-new-folders bit (0x10 | 0x80 = 0x90) and kVersionedDest carries
	 * leave-missing-items (0x8 | 0x100 = 0x108).
	 */
	public static final BackupDestOption kSimpleCopyDest = new BackupDestOption(BackupDestOption.kSimpleCopyDest);		
	public static final BackupDestOption kCloneDest = new BackupDestOption(BackupDestOption.kCloneDest);
	/* options for simple file system backups */
	public static final BackupDestOption kCompressedDest = new BackupDestOption(BackupDestOption.kCompressedDest);
	public static final BackupDestOption kVersionedDest = new BackupDestOption(BackupDestOption.kVersionedDest);
	public static final BackupDestOption kVersionedRemovableDest = new BackupDestOption(BackupDestOption.kVersionedRemovableDest);
	public static final BackupDestOption kIncrementalDest = new BackupDestOption(BackupDestOption.kIncrementalDest);
	public static final BackupDestOption kPasswordProtectedDest = new BackupDestOption(BackupDestOption.kPasswordProtected);

	public static final BackupDestOption kSynchronizeDest = new BackupDestOption(BackupDestOption.kSynchronize);

	public static final BackupDestOption kCreateNewFolders = new BackupDestOption(BackupDestOption.kCreateNewFolders);
	/**
	 * These three may be combined, but getMissingItemAction reduces them to one: delete wins, then
	 * leave, then trash.
	 */
	public static final BackupDestOption kLeaveMissingItems = new BackupDestOption(BackupDestOption.kLeaveMissingItems);
	public static final BackupDestOption kDeleteMissingItems = new BackupDestOption(BackupDestOption.kDeleteMissingItems);
	public static final BackupDestOption kMoveMissingItemsToTrash = new BackupDestOption(BackupDestOption.kMoveMissingItemsToTrash);

	/**
	 * Default is simple copy; setOptions with a null or empty array restores it.
	 */
	private BackupDestOption options = kSimpleCopyDest;
	private EncryptionKeys encryptionKeys;
	private String encryptionHint;
	/**
	 * Read and written only through the synchronized accessors below; the other fields have no
	 * such guard.
	 */
	private User backupSetUser;
	/**
	 * Stays null unless a subclass creates it, which is why every method that touches it checks
	 * for null first.
	 */
	protected ArrayList<FilePath> srcPathList;
	private Date backupDate;
	static final long serialVersionUID = -8383620613879159023L;
	
	/**
	 * This method returns a BackupServer object for the destination.
	 * @param versionTime
	 * @param incrementalLevel
	 * @param loggerGroup
	 * @return
	 * @throws IOException
	 * @throws KeysDontMatchException
	 */
	public abstract BackupServer getBackupServer(Date versionTime, int incrementalLevel,
			LoggerGroup<BackupLoggerPhases> loggerGroup, boolean readOnly) throws IOException, KeysDontMatchException;
	
	/**
	 * This method returns a RestoreServer object for the destination.
	 *
	 * @param backupSetName
	 * @param mostCurrentMedia
	 * @param loggerGroup
	 * @return
	 * @throws IOException
	 * @throws KeysDontMatchException
	 */
	public abstract RestoreServer getRestoreServer(String backupSetName, InventoryID mostCurrentMedia, 
			boolean readOnly, LoggerGroup<RestoreLoggerPhases> loggerGroup, boolean skipContents) throws IOException, KeysDontMatchException;

	public abstract DestinationType getDestinationType();

	public void addSourceRoot(ClientFile newSourceRoot)
	{
		if (srcPathList == null)
			return;
		srcPathList.add(newSourceRoot.getFilePath());
	}
        
	public void addSourceRoot(Volume newSourceRoot)
	{
		if (srcPathList == null)
			return;
		srcPathList.add(newSourceRoot.getRoot().getFilePath());
	}

	public void addSourceRoot(FileList newSourceRoot)
	{
		if (srcPathList == null)
			return;
		
		// The list is expanded with the backup-set user's identity, so that user should be set
		// before a FileList is added.
		FileListIterator listIterator = newSourceRoot.getIterator(getBackupSetUser());
		while (listIterator.hasNext())
			srcPathList.add(listIterator.next());
	}

	/**
	 * The setBackupSetUser method sets the User to run the backup set as.  If the backup set has security procedures in place,
	 * this specifies which set of credentials to use to setup the backup and run backups and/or restores.
	 *
	 * @param value
	 */
	public synchronized void setBackupSetUser(User value) {
			backupSetUser = value;
	}

	/**
	 * The getBackupSetUser method returns the User associated with the specified backup set
	 */
	public synchronized User getBackupSetUser() {
			return backupSetUser;
	}

	public FilePath[] getSrcPathList()
	{
		// A null list yields an empty array rather than null, so callers can always iterate the
		// result.
		if (srcPathList == null)
			return new FilePath[0];
		FilePath [] filePaths = new FilePath[srcPathList.size()];
		// The caller receives a new array; changing it does not change srcPathList.
		return srcPathList.toArray(new FilePath[0]);
	}

	/**
	 * Clears the mask, then ORs each option in, so the result is the union. Example:
	 * {kVersionedDest, kCompressedDest} gives 0 | 0x108 = 0x108, then 0x108 | 0x4 = 0x10C. Note
	 * the simple-copy bit is not kept unless it is passed in.
	 */
	public void setOptions(BackupDestOption[]newOptions)
	{
		resetOptions();
		if (newOptions == null || newOptions.length == 0)
		{
			options = kSimpleCopyDest;
			return;
		}
		
		for (int curOptionNum = 0; curOptionNum < newOptions.length; curOptionNum++)
			addOption(newOptions[curOptionNum]);
	}
	
	/**
	 * Bits can only be added here; the combined value passes through the constructor again, so
	 * later rules can undo earlier bits. Example: adding kDeleteMissingItems (0x200) to a
	 * versioned mask 0x108 gives 0x308, which the constructor turns back into 0x108.
	 */
	public void addOption(BackupDestOption addOption)
	{
		int optionsFlag = options.getOptionVal();
		optionsFlag |= addOption.getOptionVal();
		
		options = new BackupDestOption(optionsFlag);
	}
	
	public void resetOptions()
	{
		// A zero mask makes noOptions true and getBackupType fall back to simple copy.
		options = new BackupDestOption(0);
	}
	public BackupDestOption getOptions()
	{
		return options;
	}
	
	public void setEncryptionKeys(EncryptionKeys newKeys)
	{
		encryptionKeys = newKeys;
	}
	
	public EncryptionKeys getEncryptionKeys()
	{
		return(encryptionKeys);
	}

	public String getEncryptionHint()
	{
		return(encryptionHint);
	}

	public void setEncryptionHint(String encryptionHint)
	{
		this.encryptionHint = encryptionHint;
	}
	public abstract boolean checkForKeyChange() throws IOException;
	
	public abstract boolean needsRemoteBackupServer();
	
	/**
	 * Returns the name of the destination.
	 */
	
	public abstract String getName();
	
	/**
	 * Base defaults: free-space reporting is off, the destination counts as available, and both
	 * size queries return 0; subclasses may override any of them.
	 */
	public boolean freeSpaceAvailable()
	{
		return false;
	}
	
	public boolean available()
	{
		return true;
	}
	
	public long getTotalSpace()
	{
		return 0;
	}
	
	public long getFreeSpace()
	{
		return 0;
	}
	
	public Date getBackupDate()
	{
		return backupDate;
	}
	
	public void setBackupDate(Date setDate)
	{
		backupDate = setDate;
	}
}
