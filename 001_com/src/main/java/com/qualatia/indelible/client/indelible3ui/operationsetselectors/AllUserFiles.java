/*
 * Offers one predefined backup of the users directory reported by SystemInfo to the default
 * destination. selectOperationSets names the set from the destination name and builds a BackupSet
 * with that directory as its source root and no exclude rules. Without a default destination, the
 * entry has a null set and only a name and description. An IOException is logged and gives an
 * empty array; UserNotFoundException is declared and left to the caller.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class AllUserFiles extends DefaultDestinationDriveSelector
{
	/**
	 * Localized pattern taking the destination name as {0}.
	 */
	MessageFormat nameFormatter;
	public AllUserFiles(OperationSetManager inOSM)
	{
		super(inOSM);
		nameFormatter = new MessageFormat(Internationalization.__("All User Files"));
	}

	public PredefinedOperationSetInfo[] selectOperationSets()
	throws UserNotFoundException
	{

        try
        {
            BackupDest destination = getDefaultDestination();
            String destinationName = getDestinationName(destination);
            String name = nameFormatter.format(new Object[] {destinationName});
            
            // The source root is the users directory from SystemInfo, not a single home folder, so
            // no user lookup is needed.
            ClientFile usersDir = SystemInfo.getSystemInfo().getUsersDirectory();
            
            BackupDestOption [] options = new BackupDestOption [] {BackupDest.kVersionedDest, BackupDest.kCreateNewFolders,
                    BackupDest.kLeaveMissingItems};
            BackupSet selectedSet = new BackupSet();
            selectedSet.setName(name);
            selectedSet.addSourceRoot(usersDir);
            selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
            // With a destination, the versioned, create-new-folders and leave-missing-items
            // options are set on it before it is attached; otherwise options[0] is passed as the
            // version mode for the description.
            if (destination != null)
            {
                destination.setOptions(options);
                selectedSet.addBackupDest(destination);
                return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, selectedSet.getName(), selectedSet.getLongDescription())};
            }
            else
                return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, name, 
                        BackupSet.getLongDescription(new BackupSrc[]{new BackupSrc(usersDir, selectedSet.getOwner())}, null,
                                options[0], 0, null, null))};

        } catch (IOException e)
        {
			// Logged, after which the empty array below is returned.
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new IOExceptionLogMessage(), e);
        }
        return new PredefinedOperationSetInfo[0];
	}
}
