/*
 * Stores destination options as one int bit mask. The constructor normalises combinations, the is
 * methods test single bits, and getBackupType and getMissingItemAction each reduce the mask to one
 * choice. Compressed, password-protected and create-new-folders act as modifiers shown by toString
 * rather than as backup types. The nested enum lists the backup types getBackupType can return.
 */
package com.qualatia.indelible.server;

import java.io.Serializable;

public class BackupDestOption  implements Serializable
{
	public static final int kNoOptions = 			0x0;
	public static final int kCloneDest = 			0x1;
	public static final int kSimpleCopyDest =  	0x2;
	public static final int kCompressedDest = 	0x4;
	public static final int kVersionedDest =		0x8;
	public static final int kIncrementalDest = 	0x10;
	public static final int kPasswordProtected = 	0x20;
	public static final int kSynchronize =		0x40;
	public static final int kCreateNewFolders =	0x80;
	public static final int kLeaveMissingItems = 	0x100;
	public static final int kDeleteMissingItems = 0x200;
	public static final int kMoveMissingItemsToTrash = 0x400;
	public static final int kVersionedRemovableDest =		0x800;
	

	/**
	 * Each constant carries the same int as its flag above; password-protected, compressed-only
	 * and the missing-item flags have no entry here.
	 */
	public static enum BackupDestType
	{
		kCloneDest (BackupDestOption.kCloneDest), 				
		kSimpleCopyDest (BackupDestOption.kSimpleCopyDest), 
		kCompressedDest (BackupDestOption.kCompressedDest), 
		kVersionedDest (BackupDestOption.kVersionedDest),		
		kIncrementalDest (BackupDestOption.kIncrementalDest),	
		kSynchronize (BackupDestOption.kSynchronize),
		kVersionedRemovableDest (BackupDestOption.kVersionedRemovableDest);
		
		BackupDestType(int intVal)
		{
			this.intVal = intVal;
		}
		public int getIntegerValue()
		{
			return intVal;
		}
		private int intVal;
	}
	static final long serialVersionUID = -8383620613879159023L;
	int optionVal;
        
	/**
	 * Rules run in order: incremental forces create-new-folders, synchronize then removes it, and
	 * versioned swaps delete-missing-items for leave-missing-items. Example: 0x50 (incremental +
	 * synchronize) becomes 0xD0, then 0x50 again.
	 */
	public BackupDestOption(int inOptionVal)
	{
		optionVal = inOptionVal;
		if ((optionVal & kIncrementalDest) != 0)
			optionVal |= kCreateNewFolders;
		if ((optionVal & kSynchronize) != 0)
		{
			optionVal &= ~kCreateNewFolders;
		}
		if ((optionVal & kVersionedDest) != 0)
		{
			// & binds tighter than |, so this is (optionVal & ~delete) | leave; 0x208 becomes
			// 0x108.
			optionVal = optionVal & ~kDeleteMissingItems | kLeaveMissingItems;
		}
	}
	
	public boolean noOptions()
	{
		if (optionVal == kNoOptions)
			return true;
		return false;
	}
	
	public boolean isSimpleCopy()
	{
		int checkVal = optionVal & kSimpleCopyDest;
		return checkVal != 0;
	}
	public boolean isClone()
	{
		int checkVal = optionVal & kCloneDest;
		return checkVal != 0;
	}
	
	public boolean isCompressed()
	{
		int checkVal = optionVal & kCompressedDest;
		return checkVal != 0;
	}
	
	public boolean isVersioned()
	{
		int checkVal = optionVal & kVersionedDest;
		return checkVal != 0;
	}
	
	public boolean isIncremental()
	{
		int checkVal = optionVal & kIncrementalDest;
		return checkVal != 0;
	}
	
	public boolean isPasswordProtected()
	{
		int checkVal = optionVal & kPasswordProtected;
		return checkVal != 0;
	}
	
	public boolean isSynchronize()
	{
		int checkVal = optionVal & kSynchronize;
		return checkVal != 0;		
	}
	
	public boolean createNewFolders()
	{
		int checkVal = optionVal & kCreateNewFolders;
		return checkVal != 0;		
	}
	
	public boolean isVersionedRemovableDest()
	{
		int checkVal = optionVal & kVersionedRemovableDest;
		return checkVal != 0;
	}

	public int getMissingItemAction()
	{
		// Keeps only the three missing-item bits; with none set the action defaults to delete.
		// Example: 0x500 (leave + trash) returns leave.
		int retVal = optionVal & (kLeaveMissingItems | kDeleteMissingItems | kMoveMissingItemsToTrash);
		if (retVal == 0)
			retVal = kDeleteMissingItems;
		if ((retVal & kDeleteMissingItems) != 0)
			return kDeleteMissingItems;
		if ((retVal & kLeaveMissingItems) != 0)
			return kLeaveMissingItems;
		if ((retVal & kMoveMissingItemsToTrash) != 0)
			return kMoveMissingItemsToTrash;
		
		return retVal;
	}
	
	/**
	 * Masks the type bits, with compressed left out; only a mask of exactly one type bit matches a
	 * case. Zero or a mix falls back to simple copy, e.g. 0x10A (simple copy + versioned) masks to
	 * 0xA and yields simple copy.
	 */
	public BackupDestType getBackupType()
	{
		switch (optionVal & (kCloneDest | kSimpleCopyDest | kVersionedDest | kIncrementalDest | kSynchronize | kVersionedRemovableDest))
		{
		case kCloneDest:
			return BackupDestType.kCloneDest;
			
		case kSimpleCopyDest:
			return BackupDestType.kSimpleCopyDest;
			
		case kVersionedDest:
			return BackupDestType.kVersionedDest;
			
		case kIncrementalDest:
			return BackupDestType.kIncrementalDest;
			
		case kSynchronize:
			return BackupDestType.kSynchronize;

		case kVersionedRemovableDest:
			return BackupDestType.kVersionedRemovableDest;

		}
		return BackupDestType.kSimpleCopyDest;
	}
                
	public int getOptionVal()
	{
		return optionVal;
	}

        
	public String getBackupTypeString()
	{
		switch (getBackupType())
		{
		case kCloneDest:
			return "clone";
			
		case kSimpleCopyDest:
			return "simple copy";
			
		case kVersionedDest:
			return "versioned";
			
		case kIncrementalDest:
			return "incremental";
			
		case kSynchronize:
			return "synchronize";

			
		// Versioned-removable reports the same text as versioned.
		case kVersionedRemovableDest:
			return "versioned";

		}
		return "unknown";
                
	}
	
	/**
	 * Builds the enum name followed by one space-led word per modifier, e.g. "kVersionedDest :
	 * compressed encrypted".
	 */
	public String toString()
	{
		String returnString = getBackupType() + " : ";
		
		if (isCompressed())
			returnString = returnString + " compressed";
		if (isPasswordProtected())
			returnString = returnString+" encrypted";
		
		if (createNewFolders())
			returnString = returnString + " createNewFolder";
		return returnString;
	}
}
