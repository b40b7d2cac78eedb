/*
 * Holds the configuration of one backup job: the source roots, each wrapped in a BackupSrc, the
 * BackupDest destinations, a bootable-backup flag and an incremental level, plus the name and the
 * include and exclude rule vectors inherited from OperationSet. After construction, the source and
 * destination Vectors are read and changed only inside methods synchronized on the set, and the
 * getters hand out fresh arrays. Both description builders look only at the first destination's
 * options to pick one of the static MessageFormat patterns, then fill it with source and
 * destination names. The long form also lists the missing-item policy, the folder, compression and
 * password flags, and the rules.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.Volume;
import com.qualatia.util.rules.Rule;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

public class BackupSet extends OperationSet implements Serializable
{
    static final long serialVersionUID = -8156351843838562633L;
	boolean makeBootableBackup;
    /**
     * Holds BackupSrc objects only; every addSourceRoot overload wraps its argument in a BackupSrc
     * before adding it.
     */
    Vector sourceRoots;
	Vector backupDests;
	/**
	 * Zero, the default, makes an incremental destination describe itself as a full backup; any
	 * other value selects the incremental wording.
	 */
	int incrementalLevel;

	/**
	 * These shared formatters are filled with exactly two arguments, the source text and then the
	 * destination text, by both description methods.
	 */
	static MessageFormat simpleCopyShortDescFormatter = new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.4"));
	static MessageFormat cloneShortDescFormatter = new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.5"));
	static MessageFormat versionedShortDescFormatter = new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.3"));
	static MessageFormat fullShortDescFormatter = new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.1"));
	static MessageFormat incrementalShortDescFormatter = new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.2"));
	
	static MessageFormat simpleCopyLongDescFormatter = 
	    new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.18"));
	static MessageFormat cloneLongDescFormatter = 
        new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.19"));
	static MessageFormat versionedLongDescFormatter = 
	    new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.17"));
	static MessageFormat fullLongDescFormatter = 
	    new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.15"));
	static MessageFormat incrementalLongDescFormatter = 
	    new MessageFormat(Localizable.getString("com.qualatia.indelible.client.BackupSet.16"));

	public BackupSet()
	{
		makeBootableBackup = false;
		name = null;
		sourceRoots = new Vector();
		backupDests = new Vector();
		includeRulesVec = new Vector();
		excludeRulesVec = new Vector();
	 	
	}
	
	/**
	 * Checks roots in the order they were added and returns true as soon as one accepts the file;
	 * with no sources it returns false.
	 */
	synchronized public	boolean isFileIncluded(ClientFile checkFile)
	{
		for (Enumeration srEnum = sourceRoots.elements(); srEnum.hasMoreElements();)
		{
			BackupSrc curBackupSrc = (BackupSrc)srEnum.nextElement();
			if (curBackupSrc.inBackupSrc(checkFile))
				return true;
		}

		return false;
	}
	
	synchronized public BackupDest [] getBackupDestinations()
	{
		
		// Copies into a new array sized to the current count, so callers can change the result
		// without touching the set.
		BackupDest [] returnDests = new BackupDest[backupDests.size()];
		backupDests.toArray(returnDests);
		return returnDests;
		
	}
	
	synchronized public void setBackupDestinations(BackupDest [] newDests)
	{
		// Replaces the Vector rather than clearing it; a null array throws NullPointerException at
		// length before the old destinations are dropped.
		backupDests = new Vector(newDests.length);
		
		for (int curBackupDestNum = 0; curBackupDestNum < newDests.length; curBackupDestNum++)
			backupDests.add(newDests[curBackupDestNum]);
	}
	
	synchronized public void addBackupDest(BackupDest newBackupDest)
	{
		backupDests.add(newBackupDest);
	}
	
	synchronized public void addSourceRoot(ClientFile newSourceRoot) {
		sourceRoots.add(new BackupSrc(newSourceRoot));
		// Adding the first root leaves the flag as it was; only a second or later root clears it.
		if (sourceRoots.size() > 1) {
			/*
			 * Multiple sources selected implies a non-bootable backup.
			 */
			clearMakeBootableBackup();
		}
	}

	synchronized public void addSourceRoot(Volume newSourceRoot) {
		sourceRoots.add(new BackupSrc(newSourceRoot));
		if (sourceRoots.size() > 1) {
			/*
			 * Multiple sources selected implies a non-bootable backup.
			 */
			clearMakeBootableBackup();
		}
	}
	
	synchronized public void addSourceRoot(FileList newSourceRoot) {
		sourceRoots.add(new BackupSrc(newSourceRoot));
		/*
		 * A file list source is never bootable.
		 */
		clearMakeBootableBackup();
	}
	
	public boolean getMakeBootableBackup() {
		return makeBootableBackup;
	}

	public void setMakeBootableBackup() {
		this.makeBootableBackup = true;
	}
	
	public void clearMakeBootableBackup() {
		this.makeBootableBackup = false;
	}

	synchronized public BackupSrc[] getBackupSrcs()
	{
		
		BackupSrc [] returnSrcs = new BackupSrc[sourceRoots.size()];
		sourceRoots.toArray(returnSrcs);
		return returnSrcs;
	}

	synchronized public void setBackupSrcs(BackupSrc[] newSrcs)
	{
		sourceRoots = new Vector(newSrcs.length);

		for (int curBackupSrcNum = 0; curBackupSrcNum < newSrcs.length; curBackupSrcNum++)
			sourceRoots.add(newSrcs[curBackupSrcNum]);
	}

	/**
	 * Vector.remove throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1, and
	 * removing a source does not restore the bootable flag.
	 */
	synchronized public void removeBackupSrc(int index)
	{
		sourceRoots.remove(index);
	}
	
	synchronized public void removeBackupDest(int index)
	{
		backupDests.remove(index);
	}
	
	public String getShortDescription()
	{
		
		StringBuffer displayStringBuf = new StringBuffer();
		
		BackupSrc [] srcs = getBackupSrcs();
		BackupDest [] dests = getBackupDestinations();
		
		// An incomplete set describes itself as an empty string rather than as a partial sentence.
		if (srcs == null || srcs.length == 0 || dests == null || dests.length == 0)
			return "";
		
		MessageFormat shortFormatter;
		// Incremental is tested first, so options that are both incremental and versioned get the
		// full or incremental pattern; a non-incremental destination that is neither versioned
		// kind nor a simple copy falls through to the clone pattern.
		if (dests[0].getOptions().isIncremental())
		{
			if (incrementalLevel == 0)
				shortFormatter = fullShortDescFormatter;
			else
				shortFormatter = incrementalShortDescFormatter;
		}
		else
		{
			if (dests[0].getOptions().isVersioned() || dests[0].getOptions().isVersionedRemovableDest())
				shortFormatter = versionedShortDescFormatter;
			else
			{
			    if (dests[0].getOptions().isSimpleCopy())
			        shortFormatter = simpleCopyShortDescFormatter;
			    else
			        shortFormatter = cloneShortDescFormatter;
			}
		}
		// Only the first source and the first destination are named, and a trailing " ..." marks
		// that there are more; for example, sources Docs and Photos give "Docs ...".
		String sourceString = srcs[0].getName();
		if (srcs.length > 1)
		    sourceString = sourceString + " ...";
		String destString = dests[0].toString();
		if (dests.length > 1)
		    destString = destString + " ...";
		displayStringBuf.append(shortFormatter.format(new Object [] {sourceString, destString}));
		// The suffix is " (", then the compressed text, then the joining text only when both flags
		// are set, then the password text, then ")"; with neither flag set nothing is added.
		if (dests[0].getOptions().isCompressed() || dests[0].getOptions().isPasswordProtected())
		{
			displayStringBuf.append(" (");
			if (dests[0].getOptions().isCompressed())
				displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.10"));
				
			if (dests[0].getOptions().isCompressed() && dests[0].getOptions().isPasswordProtected())
				displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.11"));
		
			if (dests[0].getOptions().isPasswordProtected())
				displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.12"));

			displayStringBuf.append(")");
		}
		return displayStringBuf.toString();
	}

	public String getLongDescription()
	{
		
		BackupSrc [] srcs = getBackupSrcs();
		BackupDest [] dests = getBackupDestinations();
		
		if (srcs == null || srcs.length == 0 || dests == null || dests.length == 0)
			return "";
		
		// Only the first destination's options drive the wording, even when there are several
		// destinations.
		BackupDestOption options = dests[0].getOptions();
		
		// Because the checks above return "" first, the static method's no-source and
		// no-destination messages are reached only when it is called directly.
		return getLongDescription(srcs, dests, options, incrementalLevel, includeRulesVec, excludeRulesVec);
	}

    /**
     * Static so that a description can be built from values not stored in a BackupSet; options
     * must be non-null because it is read at once.
     */
    public static String getLongDescription(BackupSrc[] srcs, BackupDest[] dests, 
                                            BackupDestOption options, int incrementalLevel,
                                            Vector includeRulesVec, Vector excludeRulesVec)
    {
        StringBuffer displayStringBuf = new StringBuffer();
		StringBuffer srcsBuf = new StringBuffer();

		MessageFormat longFormatter;
		if (options.isIncremental())
		{
			if (incrementalLevel == 0)
				longFormatter = fullLongDescFormatter;
			else
				longFormatter = incrementalLongDescFormatter;
		}
		else
		{
			if (options.isVersioned() || options.isVersionedRemovableDest())
				longFormatter = versionedLongDescFormatter;
			else
			{
			    if (options.isSimpleCopy())
			        longFormatter = simpleCopyLongDescFormatter;
			    else
			        longFormatter = cloneLongDescFormatter;
			}
		}
		String srcStr;
		boolean needsComma = false;
		
		if (srcs != null && srcs.length > 0) {
			// Joins every source name with ", "; for example, Docs, Photos and Mail give "Docs,
			// Photos, Mail".
			for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
			{
				BackupSrc curSrc = srcs[curSrcNum];
				if (needsComma == true)
					srcsBuf.append(", ");
				srcsBuf.append(curSrc.getName());
				needsComma = true;
			}
			srcStr = srcsBuf.toString();
		} else {
			srcStr = Localizable.getString("BackupSet.NoSourceSelectedMsg");
		}
		
		String destStr;
		if (dests != null && dests.length >= 1 && dests[0] != null) {
			destStr = dests[0].toString();
		} else {
			destStr = Localizable.getString("BackupSet.NoDestinationSelectedMsg");
		}
		displayStringBuf.append(longFormatter.format(new Object [] {srcStr, destStr}));
		displayStringBuf.append("\n");
		// Any other action value adds no text, but the newline after the switch is still appended,
		// which leaves an empty line.
		switch (options.getMissingItemAction()) {
		case 256:	// leave missing items
			displayStringBuf.append(Localizable.getString("BackupSet.leaveMissingItemsMsg"));
			break;
		case 512:	// delete missing items
			displayStringBuf.append(Localizable.getString("BackupSet.deleteMissingItemsMsg"));
			break;
		case 1024:	// move missing items to the trash
			displayStringBuf.append(Localizable.getString("BackupSet.trashMissingItemsMsg"));
			break;
		}
		displayStringBuf.append("\n");
		if (options.createNewFolders()) {
			displayStringBuf.append(Localizable.getString("BackupSet.createNewFolderMsg"));
			displayStringBuf.append("\n");
		}
		if (options.isCompressed())
		{
			displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.23"));
			displayStringBuf.append("\n");
		}
		if (options.isPasswordProtected())
		{
			displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.24"));
			displayStringBuf.append("\n");
		}
		
		// Each rule list gets its header and then one rule per line from the rule's toString; a
		// null or empty vector also leaves out the header.
		if (includeRulesVec != null && includeRulesVec.size() > 0)
		{
			displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.IncludeRulesHeader"));
			for (int curRuleNum = 0; curRuleNum < includeRulesVec.size(); curRuleNum++)
			{
				displayStringBuf.append(((Rule)includeRulesVec.get(curRuleNum)).toString());
				displayStringBuf.append("\n");
			}
		}
		
		if (excludeRulesVec != null && excludeRulesVec.size() > 0)
		{
			displayStringBuf.append(Localizable.getString("com.qualatia.indelible.client.BackupSet.26"));
			for (int curRuleNum = 0; curRuleNum < excludeRulesVec.size(); curRuleNum++)
			{
				displayStringBuf.append(((Rule)excludeRulesVec.get(curRuleNum)).toString());
				displayStringBuf.append("\n");
			}
		}
		return displayStringBuf.toString();
    }
	
	public int getIncrementalLevel()
	{
		return incrementalLevel;
	}
	
	public void setIncrementalLevel(int incrementalLevel)
	{
		this.incrementalLevel = incrementalLevel;
	}
	
}
