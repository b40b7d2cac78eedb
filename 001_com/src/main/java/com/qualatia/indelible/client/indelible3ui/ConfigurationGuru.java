/*
 * Saves predefined operation sets from OperationSetManager, each after adding an exclude rule for
 * names containing "NTUser". shouldAdd decides per set: CD/DVD sets are skipped unless requested,
 * and entries without a defined set are skipped. A set whose name matches an existing set is
 * skipped, unless both are backup sets with different first destinations.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.rules.NameContainsRule;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class ConfigurationGuru
{
    private OperationSetManager osm;
    public ConfigurationGuru()
    {
        osm = OperationSetManager.getOperationSetManager();
    }

    public void configure(boolean addCDDVDSets) throws RemoteException, IOException, UserNotFoundException
    {
        PredefinedOperationSetInfo [] predefinedSets = osm.getPredefinedOperationSets();
        for (int curPredefinedSetNum = 0; curPredefinedSetNum < predefinedSets.length; curPredefinedSetNum ++)
        {
            PredefinedOperationSetInfo curPredefinedSet = predefinedSets[curPredefinedSetNum];
            if (shouldAdd(curPredefinedSet, addCDDVDSets))
            {
                // The set saved here comes from a second getDefinedSet call, separate from the one
                // shouldAdd checked.
                OperationSet saveSet = curPredefinedSet.getDefinedSet();
                saveSet.addExcludeRule(new NameContainsRule("NTUser", false, true));
                saveSet = osm.saveSet(saveSet, null);
            }

        }
    }

    /**
     * Scans every existing set for a name match; the first match judged a duplicate returns false,
     * and reaching the end of the scan returns true.
     */
    private boolean shouldAdd(PredefinedOperationSetInfo curPredefinedSet,
            boolean addCDDVDSets) throws RemoteException, IOException, UserNotFoundException
    {
        if (addCDDVDSets == false && curPredefinedSet.isCDDVDSet())
            return false;
        OperationSet definedSet = curPredefinedSet.getDefinedSet();
        if (definedSet != null)
        {
            OperationSet [] checkSets = osm.getOperationSets();
            for (int curCheckSetNum = 0; curCheckSetNum < checkSets.length; curCheckSetNum ++)
            {
                OperationSet curCheckSet = checkSets[curCheckSetNum];
                if (curCheckSet.getName().equals(definedSet.getName()))
                {
                    // Even if the name matches, should we add it?
                    boolean matches = true;
                    // When either set is not a BackupSet, a name match alone counts as a
                    // duplicate.
                    if (definedSet instanceof BackupSet && curCheckSet instanceof BackupSet)
                    {
                        BackupSet definedBackupSet = (BackupSet)definedSet;
                        BackupSet curCheckBackupSet = (BackupSet)curCheckSet;
                        // Only the first destination of each set is compared; for example
                        // "Documents" going to A versus an existing "Documents" going to B is not
                        // a duplicate, so scanning goes on.
                        if (!definedBackupSet.getBackupDestinations()[0].equals(curCheckBackupSet.getBackupDestinations()[0]))
                            matches = false;
                    }
                    if (matches)
                    {
                        Logger.getLogger(getClass()).debug(new DebugLogMessage("Duplicate set for {0} found, not adding", new Serializable[]{definedSet.getName()}));
                        return false;
                    }
                }
            }
            Logger.getLogger(getClass()).debug(new DebugLogMessage("Configuration guru adding set {0}", new Serializable[]{definedSet.getName()}));
            return true;
        }
            
        return false;
    }

}
