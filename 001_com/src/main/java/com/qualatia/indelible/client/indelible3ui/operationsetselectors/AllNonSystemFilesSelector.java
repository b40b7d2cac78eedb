/*
 * Offers one predefined backup of the whole boot volume to the default destination, excluding nine
 * fixed system directories. selectOperationSets takes the boot drive from the inherited volume
 * manager and names the set from the destination name. It then builds a BackupSet whose source
 * root is the volume itself. UserNotFoundException is declared rather than caught, so callers must
 * handle it.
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
import com.qualatia.util.rules.RuleSet;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

public class AllNonSystemFilesSelector extends DefaultDestinationDriveSelector
{
	/**
	 * Localized pattern taking only the destination name as {0}.
	 */
	MessageFormat nameFormatter;
	public AllNonSystemFilesSelector(OperationSetManager inOSM)
	{
		super(inOSM);
		nameFormatter = new MessageFormat(Internationalization.__("All Non-System Files"));
	}

	/**
	 * No IOException is handled here; a failure to resolve the owner propagates to the caller as
	 * UserNotFoundException.
	 */
	public PredefinedOperationSetInfo[] selectOperationSets()
	throws UserNotFoundException
	{
		Volume bootVolume = volumeManager.getBootDrive();

		BackupDest destination = getDefaultDestination();
        BackupDestOption [] options = new BackupDestOption [] {BackupDest.kVersionedDest, BackupDest.kCreateNewFolders,
                BackupDest.kLeaveMissingItems};
        String destinationName = getDestinationName(destination);
        String name = nameFormatter.format(new Object[]{destinationName});
        BackupSet selectedSet = new BackupSet();
        selectedSet.setName(name);
        selectedSet.addSourceRoot(bootVolume);
        selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
        // With a destination, the options and exclude rules go on the set itself. Without one, the
        // entry's set is null and the rules are wrapped in a Vector so that the static description
        // still reports them.
        if (destination != null)
        {
            destination.setOptions(options);
            selectedSet.addBackupDest(destination);
            selectedSet.addExcludeRule(getSystemExcludeRules());
            return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, selectedSet.getName(), selectedSet.getLongDescription())};
        }
        else
        {
        	Vector excludeRules = new Vector();
        	excludeRules.add(getSystemExcludeRules());
        	return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, name,
                    BackupSet.getLongDescription(new BackupSrc[]{new BackupSrc(bootVolume, selectedSet.getOwner())}, null,
                            options[0], 0, null, excludeRules))};
        }
	}
	/**
	 * Builds a RuleSet named "System files" with one SubDirectoryOfRule per path, added in list
	 * order.
	 */
	public RuleSet getSystemExcludeRules()
	{
		// These are absolute paths from the file system root, not from the boot volume object;
		// adding or removing an entry changes both the stored set and the description shown when
		// there is no destination.
		String [] excludeDirs = new String[] {"/dev", "/tmp", "/System", "/var", "/Library", "/bin", "/usr", "/private", "/Volumes"};
		RuleSet returnSet = new RuleSet();
		returnSet.setName(Internationalization.__("System files"));
		for (int curRuleNum = 0; curRuleNum < excludeDirs.length; curRuleNum++)
		{
			SubDirectoryOfRule curRule = new SubDirectoryOfRule(new File(excludeDirs[curRuleNum]), true);
			returnSet.addRule(curRule);
		}        	
		return returnSet;
	}
}
