/*
 * Base for selectors that offer one predefined backup set copying a single directory to CD/DVD.
 * getCDDVDDestination supplies a local CD/DVD destination with multiple sessions, large-file
 * splitting and prestaging turned on. createPredefinedCDDVDSetsForDirectory gives that destination
 * a date-pattern media set named after the set and attaches the versioned-removable and
 * leave-missing options. It then builds a set with the directory as its source root and adds any
 * exclude rules. Subclasses choose the directory and the display name, then call it from
 * selectOperationSets.
 */
package com.qualatia.indelible.client.databackup.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.databackup.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.databackup.PredefinedOperationSetSelector;
import com.qualatia.indelible.client.mediasets.DatePatternVolumeSet;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.rules.RuleSet;

public abstract class CDDVDSelectorBase implements PredefinedOperationSetSelector
{
    public CDDVDSelectorBase()
    {
        super();
    }

    public LocalCDDVDBackupDest getCDDVDDestination()
    {
        // Every call configures the destination the same way, so callers of
        // createPredefinedCDDVDSetsForDirectory always get these three settings before options are
        // applied.
        LocalCDDVDBackupDest returnDest = LocalCDDVDBackupDest.getLocalCDDVDBackupDest();
        returnDest.setMultipleSessions(true);
        returnDest.setSplitLargeFiles(true);
        returnDest.setPrestage(true);
        return returnDest;
    }

    protected PredefinedOperationSetInfo[] createPredefinedCDDVDSetsForDirectory(
            ClientFile usersDir, String name, RuleSet[] excludeRules)
    {
        BackupSet selectedSet;
        LocalCDDVDBackupDest destination = getCDDVDDestination();

        // The volume name pattern is the trimmed set name plus one trailing space, so "  Pictures
        // of Ann " becomes "Pictures of Ann " as the prefix.
        MediaSet cddvdSet = new DatePatternVolumeSet(name.trim()+" ", "");
        destination.setMediaSet(cddvdSet);
        // options[0] also feeds the description in the else branch, so the versioned-removable
        // option must stay first.
        BackupDestOption options[] = {BackupDest.kVersionedRemovableDest, BackupDest.kLeaveMissingItems};
        // The else branch returns an entry with no set; its description is built only from the
        // directory and the first option.
        if (destination != null)
        {
            selectedSet = new BackupSet();

            selectedSet.setName(name);
            selectedSet.addSourceRoot(usersDir);
            // Each set built here uses incremental level 1.
            selectedSet.setIncrementalLevel(1);
            destination.setOptions(options);
            selectedSet.addBackupDest(destination);

            // A null array means the set gets no exclude rules; an empty array has the same
            // effect.
            if (excludeRules != null)
                for(int curExcludeRuleNum = 0; curExcludeRuleNum < excludeRules.length; curExcludeRuleNum++)
                    selectedSet.addExcludeRule(excludeRules[curExcludeRuleNum]);
            // The result always holds exactly one entry, labelled with the set's own name and long
            // description.
            return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, 
                    selectedSet.getName(), selectedSet.getLongDescription() ) };
        }
        else
            return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, 
                    name, BackupSet.getLongDescription(new BackupSrc[] {new BackupSrc(usersDir)}, null, options[0], 0, null, null)) };

    }

}
