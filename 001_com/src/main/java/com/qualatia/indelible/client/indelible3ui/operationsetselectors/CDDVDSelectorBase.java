/*
 * Shared base for selectors that back a directory up to a local CD/DVD. Subclasses implement
 * selectOperationSets and call createPredefinedCDDVDSetsForDirectory with the folder, the plan
 * name and optional exclude rules. That method gets a configured disc destination from
 * getCDDVDDestination and gives it a media set derived from the plan name. It returns a one-entry
 * array, or an empty one when the owner cannot be found.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetSelector;
import com.qualatia.indelible.client.mediasets.DatePatternVolumeSet;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.RuleSet;

import org.apache.log4j.Logger;

public abstract class CDDVDSelectorBase implements PredefinedOperationSetSelector
{

	/**
	 * Turns on multiple sessions, splitting of large files and prestaging on the destination from
	 * LocalCDDVDBackupDest.getLocalCDDVDBackupDest before returning it.
	 */
	public LocalCDDVDBackupDest getCDDVDDestination()
	{
		LocalCDDVDBackupDest returnDest = LocalCDDVDBackupDest.getLocalCDDVDBackupDest();
		returnDest.setMultipleSessions(true);
		returnDest.setSplitLargeFiles(true);
		returnDest.setPrestage(true);
		return returnDest;
	}
	
	protected PredefinedOperationSetInfo [] createPredefinedCDDVDSetsForDirectory(ClientFile usersDir, String name, RuleSet [] excludeRules)
	{
		LocalCDDVDBackupDest destination = getCDDVDDestination();
		// name must be non-null; it is trimmed and given one trailing space, so " Docs " becomes
		// "Docs ", and the second argument is empty.
		MediaSet cddvdSet = new DatePatternVolumeSet(name.trim()+" ", "");
		destination.setMediaSet(cddvdSet);
		// Starts empty, so a UserNotFoundException leaves the caller with no entries.
		PredefinedOperationSetInfo [] retValue = new PredefinedOperationSetInfo[0];
		
		// Unlike the hard-disk selectors, there is no create-new-folders option here; options[0]
		// is also the version mode for the no-destination description.
		BackupDestOption [] options=new BackupDestOption [] {BackupDest.kVersionedRemovableDest, BackupDest.kLeaveMissingItems};
		try{
		BackupSet selectedSet = new BackupSet();
		selectedSet.setName(name);
		selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
		selectedSet.addSourceRoot(usersDir);
		// Every set built here gets incremental level 1.
		selectedSet.setIncrementalLevel(1);
		if (destination != null)
		{
			destination.setOptions(options);
			selectedSet.addBackupDest(destination);
			// A null excludeRules array means no exclusions; otherwise each RuleSet is added in
			// array order.
			if (excludeRules != null)
			{
				for (int curExcludeRuleNum = 0; curExcludeRuleNum < excludeRules.length; curExcludeRuleNum++)
				{
					selectedSet.addExcludeRule(excludeRules[curExcludeRuleNum]);
				}
			}
			retValue = new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, selectedSet.getName(), 
					selectedSet.getLongDescription())};
		}
		else
		{
			retValue = new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, name,
					BackupSet.getLongDescription(new BackupSrc[]{new BackupSrc(usersDir, selectedSet.getOwner())}, null,
							options[0], 0, null, null))};

		}
		}
		catch (UserNotFoundException e)
        {
        	
			// Logged with the exception, after which the empty retValue is returned.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("User not found exception"), e);
		}
		return retValue;
	}

}
