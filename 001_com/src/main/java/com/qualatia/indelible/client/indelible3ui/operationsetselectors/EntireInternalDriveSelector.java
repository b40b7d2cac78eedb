/*
 * Offers a single predefined backup of the boot volume to the operation set manager's default
 * destination. selectOperationSets gets the boot drive from the volume manager and the default
 * destination from the superclass. It then formats a display name from the destination's name.
 * With a destination, it returns a full BackupSet that uses fixed versioned options and exclude
 * rules. Without one, it returns info with a null set, carrying only the name and a description
 * built from the boot volume. If looking up the user throws, the error is logged and an empty
 * array is returned.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.io.File;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Selector for the entire internal drive
 */

public class EntireInternalDriveSelector extends DefaultDestinationDriveSelector {

    /**
     * The destination's display name is passed as argument {0}; it only appears in the result if
     * the localized pattern contains that placeholder.
     */
    MessageFormat nameFormatter = new MessageFormat(Internationalization.__("Entire Internal Drive"));

	
	public EntireInternalDriveSelector(OperationSetManager inOSM)
	{
		super(inOSM);
	}
	
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetSelector#selectOperationSets()
	 */
	public PredefinedOperationSetInfo [] selectOperationSets() {
		logger.debug(new DebugLogMessage("Asking volume manager for boot drive"));
		Volume bootVolume = volumeManager.getBootDrive();
		BackupDest destination = getDefaultDestination();
		BackupDestOption[] options = new BackupDestOption[]{BackupDest.kVersionedDest, BackupDest.kCreateNewFolders, 
				BackupDest.kLeaveMissingItems};
		// Stays empty, and is returned as is, if UserNotFoundException is thrown below.
		PredefinedOperationSetInfo [] retValue = new PredefinedOperationSetInfo[0]; 
		try
		{
			String destinationName = getDestinationName(destination);
			Object[] arguments = new Object[]{destinationName};
			String name = nameFormatter.format(arguments);
			BackupSet selectedSet = new BackupSet();
        	selectedSet.setName(name);
			selectedSet.addSourceRoot(bootVolume);
			selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
			// Destination options and exclude rules are applied only when there is a real
			// destination to attach them to.
			if (destination != null)
			{
				destination.setOptions(options);
				selectedSet.addBackupDest(destination);
				Rule [] excludeRules = getTemporaryExcludeRules();
				for (int curExcludeRuleNum = 0; curExcludeRuleNum < excludeRules.length; curExcludeRuleNum++)
					selectedSet.addExcludeRule(excludeRules[curExcludeRuleNum]);
				retValue = new PredefinedOperationSetInfo[]{new PredefinedOperationSetInfo(selectedSet, selectedSet.getName(), selectedSet.getLongDescription())};
			}
			else
			{
				// With no destination there is no set to describe, so the description is built
				// from a bare BackupSrc for the boot volume, with the versioned option
				// (options[0]) as the mode.
				retValue = new PredefinedOperationSetInfo[]{new PredefinedOperationSetInfo(null, name, 
														BackupSet.getLongDescription(new BackupSrc[]{new BackupSrc(bootVolume, selectedSet.getOwner())}, null, options[0], 0, null, null))};
			}
		} catch (UserNotFoundException e)
		{
			// This should never happen, we're getting this user out of the system info itself
			Logger.getLogger(getClass()).error(new ErrorLogMessage("User not found exception"), e);
		}
		return retValue;
	}

	/**
	 * Get the temporary exclude rules
	 */
	
	public Rule [] getTemporaryExcludeRules()
	{
		// Each path becomes a SubDirectoryOfRule with the flag true, so the array has one rule per
		// path, in the same order: /dev first, then /private/var/vm.
		String [] excludeDirs = new String[] {"/dev", "/private/var/vm"};
		Rule [] returnRules = new Rule[excludeDirs.length];
		for (int curRuleNum = 0; curRuleNum < excludeDirs.length; curRuleNum++)
		{
			SubDirectoryOfRule curRule = new SubDirectoryOfRule(new File(excludeDirs[curRuleNum]), true);
			returnRules[curRuleNum] = curRule;
		}
		return returnRules;
	}
}
