/*
 * A serializable value object that carries one restore request: the backup to read, the selected
 * source, the destination, the version date and incremental level, the policy for items missing
 * from the backup, a new-folder flag, a temporary inventory ID and a list of exclude rules. The
 * constructor also copies the selected source's backup set user onto the BackupDest it is given,
 * so it changes that object. The exclude list is accessed only through synchronized methods, and
 * shouldPathBeRestored checks a path against those rules.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.rules.NameRule;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * RestoreDescription has all of the information that should be needed to restore a file or folder to a path
 */
public class RestoreDescription implements Serializable
{
	private static final long serialVersionUID = -6695114774864332060L;
	private BackupDest restoreSource;	// The backup to restore from
	/**
	 * Its backup set user is copied onto restoreSource when the object is built.
	 */
	private BackupSrc selectedSource;
	private ClientFile restoreDestination;
	private Vector<Rule> excludes;		// What files to exclude from the restore
	private Date version;
	private int incrementalLevel;
	/**
	 * An int code whose values are given by the constants below; the constructor does not check
	 * the range.
	 */
	private int deleteFilesNotInBackup;
	private boolean createNewFolder;
	/**
	 * Supplied by the caller and only stored and returned here.
	 */
	private InventoryID tempInventoryID;
	
	/**
	 * The three codes for deleteFilesNotInBackup: 0 leaves missing items, 1 deletes them and 2
	 * moves them to the trash.
	 */
	public static final int kLeaveMissingItems = 0;
	public static final int kDeleteMissingItems = 1;
	public static final int kMoveMissingItemsToTrash = 2;
	
	public RestoreDescription(BackupDest inRestoreSource, BackupSrc selectedSource, ClientFile inRestoreDestination, Date inVersion, int inIncrementalLevel, int inDeleteFilesNotInBackup, boolean inCreateNewFolder, InventoryID inTempInventoryID)
	{
		restoreSource = inRestoreSource;
		this.selectedSource = selectedSource;
		restoreDestination = inRestoreDestination;
		excludes = new Vector<Rule>();
		version = inVersion;
		incrementalLevel = inIncrementalLevel;
		deleteFilesNotInBackup = inDeleteFilesNotInBackup;
		createNewFolder = inCreateNewFolder;
		tempInventoryID = inTempInventoryID;
		// Both inRestoreSource and selectedSource must be non-null, or this line throws
		// NullPointerException; the passed BackupDest is changed in place.
		restoreSource.setBackupSetUser(selectedSource.getBackupSetUser());
	}
	
	/**
	 * Adds a rule to the list of things excluded from restore.
	 */
	public synchronized void addExclude(Rule newExclude)
	{
		excludes.add(newExclude);
	}
	
	public synchronized Rule[] getExcludes()
	{
		// Copies into an array sized under the same lock, so later addExclude calls do not change
		// the returned array.
		Rule[] returnRules = new Rule[excludes.size()];
		excludes.toArray(returnRules);
		return returnRules;
	}

	public BackupDest getRestoreSource() {
		return restoreSource;
	}

	public BackupSrc getSelectedSource() {
		return selectedSource;
	}

	public ClientFile getRestoreDestination() {
		return restoreDestination;
	}
	
	/**
	 * Returns false at the first rule that reports kFileMatches and true otherwise, so an empty
	 * exclude list restores everything; each rule is cast to NameRule, so any other Rule type
	 * stored here throws ClassCastException.
	 */
	public synchronized boolean shouldPathBeRestored(String pathToCheck)
	{
		boolean notExcluded = true;
		for (int curCheckRuleNum = 0; curCheckRuleNum < excludes.size(); curCheckRuleNum++)
		{
			NameRule curRule = (NameRule) excludes.elementAt(curCheckRuleNum);
			if (curRule.matchesRule(pathToCheck) == RuleMatch.kFileMatches)
			{
				notExcluded = false;
				break;
			}
		}
		return notExcluded;
	}
	
	// Plain string prefix check
	boolean isPathChildOf(String rootPath, String pathToCheck)
	{
		// Only the start of the string is compared, so a root "/a" matches both "/a/x" and "/ab".
		if (pathToCheck.startsWith(rootPath))
			return(true);
		return(false);
	}

	public Date getVersion() {
		return version;
	}

	public int getIncrementalLevel() {
		return incrementalLevel;
	}

	/**
	 * Returns the raw code, one of the k constants above when the caller passed a valid value.
	 */
	public int getDeleteFilesNotInBackup() {
		return deleteFilesNotInBackup;
	}

	public boolean isCreateNewFolder() {
		return createNewFolder;
	}

	public InventoryID getTempInventoryID() {
		return tempInventoryID;
	}
}
