/*
 * Offers one backup set that copies the whole boot volume to the default destination. The
 * destination gets the versioned, create-new-folders and leave-missing options. The set excludes
 * the /dev and /private/var/vm subtrees through subdirectory rules. The label is formatted from
 * the destination name, or the "<not defined>" placeholder. Without a destination the single
 * returned entry has no set, and its description is built from the boot volume alone. The volume
 * manager and operation-set manager come from the base class constructor.
 */
package com.qualatia.indelible.client.databackup.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.databackup.OperationSetManager;
import com.qualatia.indelible.client.databackup.PredefinedOperationSetInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.io.File;
import java.text.MessageFormat;

public class EntireInternalDriveSelector extends DefaultDestinationDriveSelector
{
    MessageFormat nameFormatter;
    
    public EntireInternalDriveSelector(OperationSetManager inOSM)
    {
        super(inOSM);
        nameFormatter = new MessageFormat(Localizable.getString("EntireInternalDriveSelector.description"));
    }
    
    public PredefinedOperationSetInfo[] selectOperationSets()
    {
        logger.debug(new DebugLogMessage("Asking volume manager for boot drive"));
        // The boot volume is fetched before the destination check, because both branches need it
        // as the source.
        Volume bootVolume = volumeManager.getBootDrive();

        BackupDest destination = getDefaultDestination();
        // options[0] must stay the versioned option, since the no-destination description uses it.
        BackupDestOption options[] = {BackupDest.kVersionedDest, BackupDest.kCreateNewFolders, BackupDest.kLeaveMissingItems};
        
        String destinationName = getDestinationName(destination);
        
        // The label is formatted before the null check, so the entry has a name whichever branch
        // is taken.
        String name = nameFormatter.format(new Object[]{destinationName});
        if (destination != null)
        {
            BackupSet selectedSet;
            selectedSet = new BackupSet();
            
            selectedSet.setName(name);
            selectedSet.addSourceRoot(bootVolume);
            
            destination.setOptions(options);
            selectedSet.addBackupDest(destination);                        
            
            // Rules are built anew on each call, so each selected set gets its own rule objects.
            Rule excludeRules[] = getTemporaryExcludeRules();
            for(int curExcludeRuleNum = 0; curExcludeRuleNum < excludeRules.length; curExcludeRuleNum++)
                selectedSet.addExcludeRule(excludeRules[curExcludeRuleNum]);
            
            
            return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, 
                    selectedSet.getName(), selectedSet.getLongDescription() ) };
        }
        else
            return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, 
                    name, BackupSet.getLongDescription(new BackupSrc[] {new BackupSrc(bootVolume)}, null, options[0], 0, null, null)) };
    }
    
    /**
     * Builds one SubDirectoryOfRule per entry in excludeDirs, in the same order; adding a path to
     * the array adds a rule.
     */
    public Rule[] getTemporaryExcludeRules()
    {
        String excludeDirs[] = { "/dev",
                "/private/var/vm"
        };
        Rule returnRules[] = new Rule[excludeDirs.length];
        for (int curRuleNum = 0; curRuleNum < excludeDirs.length; curRuleNum++)
        {
            SubDirectoryOfRule curRule = new SubDirectoryOfRule(new File(excludeDirs[curRuleNum]), true);
            returnRules[curRuleNum] = curRule;
        }
        
        return returnRules;
    }
}
