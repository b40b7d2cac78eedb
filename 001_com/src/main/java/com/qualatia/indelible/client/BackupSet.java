/*
 * Holds a backup's source roots and destinations and turns them into display strings. Sources are
 * added as files, volumes or file lists, each wrapped in a BackupSrc owned by the set's owner or,
 * with no owner, the current system user. The default name and both descriptions pick their
 * wording from the first destination's options in the same order: incremental (full at level 0),
 * versioned, simple copy, else clone. Mutators and array getters are synchronized on the set, and
 * the getters return new arrays.
 */
package com.qualatia.indelible.client;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.rules.Rule;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A BackupSet stores the set of source files to be backed up (and rules and options for processing), the destination to backup to and any 
 * rules and options for processing each of those files.
 *
 */

public class BackupSet extends OperationSet implements Serializable  
{

    static final long serialVersionUID = -8156351843838562633L;
    /**
     * addSourceRoot clears this once the set has more than one source root or any file list.
     */
    boolean makeBootableBackup = false;
    Vector<BackupSrc>   sourceRoots;
    Vector<BackupDest>	backupDests;
    /**
     * Read only when the first destination is incremental: 0 selects the full-backup wording, any
     * other value the incremental wording.
     */
    int incrementalLevel;
    
    /**
     * Static formatters shared by all sets; {0} receives the source text and {1} the destination
     * text, each pattern being the result of __ when the class is initialized.
     */
    static MessageFormat simpleCopyShortDescFormatter = new MessageFormat(__("Simple copy backup from {0} to {1}"));
    static MessageFormat cloneShortDescFormatter = new MessageFormat(__("Clone backup from {0} to {1}"));
    static MessageFormat versionedShortDescFormatter = new MessageFormat(__("Versioned backup from {0} to {1}"));
    
    static MessageFormat fullShortDescFormatter = new MessageFormat(__("Full backup from {0} to {1}"));
    static MessageFormat incrementalShortDescFormatter = new MessageFormat(__("Incremental backup from {0} to {1}"));
        
    static MessageFormat simpleCopyLongDescFormatter = new MessageFormat(__("Make a simple copy backup from {0} to {1}."));
    static MessageFormat cloneLongDescFormatter = new MessageFormat(__("Make a clone backup from {0} to {1}."));
    static MessageFormat versionedLongDescFormatter = new MessageFormat(__("Make a versioned backup from {0} to {1}."));
   
    static MessageFormat fullLongDescFormatter = new MessageFormat(__("Make a full backup from {0} to {1}."));
    static MessageFormat incrementalLongDescFormatter = new MessageFormat(__("Make an incremental backup from {0} to {1}."));
    
	
	/**
	 * Starts with empty source, destination and rule vectors and no name, so the array getters
	 * return zero-length arrays and the descriptions return empty strings until something is
	 * added.
	 */
	public BackupSet()
	{
		name = null;
		sourceRoots = new Vector<BackupSrc>();
		backupDests = new Vector<BackupDest>();
		includeRulesVec = new Vector<Object>();
		excludeRulesVec = new Vector<Object>();
	}

    /**
     * True as soon as any source root reports the file inside it; with no source roots nothing is
     * included.
     */
    public synchronized boolean isFileIncluded(ClientFile checkFile)
    {
    	Enumeration<BackupSrc> srEnum = sourceRoots.elements();
    	while(srEnum.hasMoreElements())
    	{
    		BackupSrc curBackupSrc = srEnum.nextElement();
    		if (curBackupSrc.inBackupSrc(checkFile))
    			return true;
    	}
    	return false;
    }
    
    public synchronized BackupDest [] getBackupDestinations()
    {
    	// Copies into a new array sized to the vector, so callers can change the array without
    	// changing the set.
    	BackupDest returnDests[] = new BackupDest[backupDests.size()];
    	backupDests.toArray(returnDests);
        return returnDests;
    }
    
    public synchronized void setBackupDestinations(BackupDest newDests[])
    {
    	// Replaces rather than merges: the old vector is dropped and the new one holds the given
    	// destinations in array order; a null array throws NullPointerException on length.
    	backupDests = new Vector<BackupDest>(newDests.length);
    	for (int curBackupDestNum = 0; curBackupDestNum < newDests.length; curBackupDestNum++)
    		backupDests.add(newDests[curBackupDestNum]);
    }
    
    public synchronized void addBackupDest(BackupDest newBackupDest)
    {
    	backupDests.add(newBackupDest);
    }
    
    public synchronized  void addSourceRoot(ClientFile newSourceRoot)
    	throws UserNotFoundException
    {
    	// With no owner set, the running system user becomes the owner of the new source.
    	User backupSetUser = owner;
    	if (backupSetUser == null)
    		backupSetUser = SystemInfo.getSystemInfo().getUser();
        sourceRoots.add(new BackupSrc(newSourceRoot, backupSetUser));
        // For example, adding a second volume clears a bootable flag set earlier, while a set with
        // a single file or volume root keeps it.
        if (sourceRoots.size() > 1)
        	makeBootableBackup = false;	// With multiple source roots we can't make a bootable backup
    }
    
    public synchronized  void addSourceRoot(Volume newSourceRoot)
		throws UserNotFoundException
    {
    	User backupSetUser = owner;
    	if (backupSetUser == null)
    		backupSetUser = SystemInfo.getSystemInfo().getUser();
        sourceRoots.add(new BackupSrc(newSourceRoot, backupSetUser));
        if (sourceRoots.size() > 1)
        	makeBootableBackup = false;	// With multiple source roots we can't make a bootable backup
    }
    
    public synchronized void addSourceRoot(FileList newSourceRoot)
		throws UserNotFoundException
	{
    	User backupSetUser = owner;
    	if (backupSetUser == null)
    		backupSetUser = SystemInfo.getSystemInfo().getUser();
        sourceRoots.add(new BackupSrc(newSourceRoot, backupSetUser));
        // Unlike the other two overloads, this clears the flag even for the first source.
        makeBootableBackup = false;	// Bootable backups are only valid for an entire volume
    }
    
    
    public boolean getMakeBootableBackup()
    {
    	return makeBootableBackup;
    }
    
    public void setMakeBootableBackup()
    {
    	this.makeBootableBackup = true;
    }
    
    public void clearMakeBootableBackup()
    {
    	this.makeBootableBackup = false;
    }
    
    public synchronized BackupSrc [] getBackupSrcs()
    {
    	BackupSrc returnSrcs[] = new BackupSrc[sourceRoots.size()];
    	sourceRoots.toArray(returnSrcs);
        return returnSrcs;
    }
    
    public synchronized void setBackupSrcs(BackupSrc [] newSrcs)
    {
    	// Same replace-not-merge rule as setBackupDestinations.
    	sourceRoots = new Vector<BackupSrc>(newSrcs.length);
    	for (int curBackupSrcNum = 0; curBackupSrcNum < newSrcs.length; curBackupSrcNum++)
    		sourceRoots.add(newSrcs[curBackupSrcNum]);
    }
    
    public synchronized void removeBackupSrc(int index)
    {
    	// The index follows the order of getBackupSrcs; an index out of range throws
    	// ArrayIndexOutOfBoundsException from Vector.
    	sourceRoots.remove(index);
    }
     
    public synchronized void removeBackupDest(int index)
    {
    	backupDests.remove(index);
    }

    /**
     * Needs at least one destination, since it reads dests[0] without a length test; it names only
     * the kind of backup, for example "Incremental backup" for an incremental destination at level
     * 2.
     */
    public String getDefaultName()
    {
        String volumeName;
        BackupDest [] dests = getBackupDestinations();
    	if (dests[0].getOptions().isIncremental())
    	{
    		if (incrementalLevel == 0)
    			volumeName = __("Full backup");
    		else
    			volumeName = __("Incremental backup");
    	}	
    	else
    	{
	        if (dests[0].getOptions().isVersioned() || dests[0].getOptions().isVersionedRemovableDest())
	        {
	        	volumeName = __("Versioned backup");
	        }
	        else
	        {
	        	if (dests[0].getOptions().isSimpleCopy())
	        		volumeName = __("Simple copy backup");
	        	else
	        		volumeName = __("Clone backup");
	        }
    	}
        return volumeName;
    }
    
    public String getShortDescription()
    {
        StringBuffer displayStringBuf = new StringBuffer();
        
        BackupSrc [] srcs = getBackupSrcs();
        BackupDest [] dests = getBackupDestinations();
        
        // Either list being empty gives an empty string instead of an exception.
        if ((srcs == null || srcs.length == 0) || dests == null || dests.length == 0)
        	return "";
        MessageFormat shortFormatter;

        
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
	        {
	        	shortFormatter = versionedShortDescFormatter;
	        }
	        else
	        {
	        	if (dests[0].getOptions().isSimpleCopy())
	        		shortFormatter = simpleCopyShortDescFormatter;
	            else
	            	shortFormatter = cloneShortDescFormatter;
	        }
        }
        // Only the first source and destination are named, with extra entries shown as a trailing
        // " ...": sources Home and Docs cloned to a destination whose toString is Disk read "Clone
        // backup from Home ... to Disk".
        String sourceString = srcs[0].getName();
        if (srcs.length > 1)
        {
        	sourceString += " ...";
        }
        String destString = dests[0].toString();
        if (dests.length > 1)
        {
        	destString += " ...";
        }
    	displayStringBuf.append(shortFormatter.format(new Object [] {
    			sourceString, destString
    	}));
    	
        // The tag in parentheses reflects compression and password protection of the first
        // destination only.
        if (dests[0].getOptions().isCompressed() || dests[0].getOptions().isPasswordProtected())
        {
        	displayStringBuf.append(" (");
        	if (dests[0].getOptions().isCompressed())
        		displayStringBuf.append(__("compressed"));
        	if (dests[0].getOptions().isCompressed() && dests[0].getOptions().isPasswordProtected())
        		displayStringBuf.append(__(" and"));
        	if (dests[0].getOptions().isPasswordProtected())
        		displayStringBuf.append(__("encrypted"));
        	displayStringBuf.append(")");
        }
        return displayStringBuf.toString();
    }

    /**
     * Guards the empty case, then delegates with the first destination's options and the set's own
     * level and rule vectors.
     */
    public String getLongDescription()
    {
        BackupSrc [] srcs = getBackupSrcs();
        BackupDest [] dests = getBackupDestinations();
        if ((srcs == null || srcs.length == 0) || dests == null || dests.length == 0)
        	return "";
        BackupDestOption options = dests[0].getOptions();
        return getLongDescription(srcs, dests, options, incrementalLevel, includeRulesVec, excludeRulesVec);
    }
    
    /**
     * Unlike the short form, this joins every source name with commas but still names only the
     * first destination; null or empty arrays get placeholder text instead of failing.
     */
    public static String getLongDescription(BackupSrc [] srcs, BackupDest [] dests,
    		BackupDestOption options, int incrementalLevel,
    		Vector<Object> includeRulesVec, Vector<Object> excludeRulesVec)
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
	        {
	        	longFormatter = versionedLongDescFormatter;
	        }
	        else
	        {
	        	if (options.isSimpleCopy())
	        		longFormatter = simpleCopyLongDescFormatter;
	            else
	            	longFormatter = cloneLongDescFormatter;
	        }
        }
        boolean needsComma = false;
        String srcStr;
        if (srcs == null || srcs.length <= 0)
        	srcStr = __("<no source selected>");
        else
        {
        	for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
        	{
        		BackupSrc curSrc = srcs[curSrcNum];
        		if (needsComma)
        			srcsBuf.append(", ");
        		srcsBuf.append(curSrc.getName());
        		needsComma = true;
        	}
        	srcStr = srcsBuf.toString();
        }
        	
        String destStr;
        if (dests == null || dests.length < 1 || dests[0] == null)
        	destStr = __("<no destination selected>");
        else
        	destStr = dests[0].toString();
    	displayStringBuf.append(longFormatter.format(new Object [] {
    			srcStr, destStr
    	}));
    	displayStringBuf.append("\n");
    	// The three values give leave-in-place, delete and move-to-trash wording; any other value
    	// adds no sentence, but the newline after it is still appended.
    	switch(options.getMissingItemAction())
    	{
    		case 256:
    			displayStringBuf.append(__("Items which are present in the destination but not the source will be left in place"));
    			break;
    		case 512:
    			displayStringBuf.append(__("Items which are present in the destination but not the source will be deleted"));
    			break;
    		case 1024:
    			displayStringBuf.append(__("Items which are present in the destination but not the source will be moved to the trash"));
    			break;

    	}
    	displayStringBuf.append("\n");
    	// Each optional line ends in its own newline, so the description grows one line per
    	// enabled option.
    	if (options.createNewFolders())
    	{
    		displayStringBuf.append(__("A new folder will be created in the destination"));
    		displayStringBuf.append("\n");
    	}

    	if (options.isCompressed())
    	{
    		displayStringBuf.append(__("  The files will be compressed in the destination."));
    		displayStringBuf.append("\n");
    	}
    	if (options.isPasswordProtected())
    	{
    		displayStringBuf.append(__("  The files will be encrypted by a password in the destination."));
    		displayStringBuf.append("\n");
    	}
    	// Rules are stored as Object but are cast to Rule here, so any other element type throws
    	// ClassCastException; each rule is printed on its own line via toString.
    	if (includeRulesVec != null && includeRulesVec.size() > 0)
    	{
    		displayStringBuf.append (__("Only files matching the following rules will be included in the backup (unless they are excluded by exclude rules):\n"));
    		for (int curRuleNum = 0; curRuleNum < includeRulesVec.size(); curRuleNum++)
    		{
    			displayStringBuf.append(((Rule) includeRulesVec.get(curRuleNum)).toString());
    			displayStringBuf.append("\n");
    		}
    	}
    	if (excludeRulesVec != null && excludeRulesVec.size() > 0)
    	{
    		displayStringBuf.append(__("Files matching the following rules will not be included in the backup:\n"));
    		for (int curRuleNum = 0; curRuleNum < excludeRulesVec.size(); curRuleNum++)
    		{
    			displayStringBuf.append(((Rule) excludeRulesVec.get(curRuleNum)).toString());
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
