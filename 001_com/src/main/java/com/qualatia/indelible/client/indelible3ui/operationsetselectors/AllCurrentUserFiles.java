/*
 * Offers one predefined backup of the current user's entire home directory to the default
 * destination, with no exclude rules. selectOperationSets fetches the default destination,
 * resolves the user from a system property and locates the home folder's ClientFile through the
 * inherited volume manager. It then builds a BackupSet named from the long user name and the
 * destination name. With no default destination, the entry carries a null set and just a name and
 * description. IOException and UserNotFoundException are logged and give an empty array.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.UserNotFoundLogMessage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class AllCurrentUserFiles extends DefaultDestinationDriveSelector
{
	/**
	 * Localized pattern taking the long user name as {0} and the destination name as {1}.
	 */
	MessageFormat nameFormatter;
	public AllCurrentUserFiles(OperationSetManager inOSM)
	{
		super(inOSM);
		nameFormatter = new MessageFormat(Internationalization.__("All Files"));
	}

	public PredefinedOperationSetInfo[] selectOperationSets()
	{
		// The executing-user property takes precedence over the JVM's user.name.
		String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
        if (userName == null)
            userName = System.getProperty("user.name");
        try
        {
        	BackupDest destination = getDefaultDestination();
            BackupDestOption[] options=new BackupDestOption [] {BackupDest.kVersionedDest, BackupDest.kCreateNewFolders,
                    BackupDest.kLeaveMissingItems};
            // Unlike AllCurrentUserDocuments, an unknown user is not caught locally here; it
            // reaches the outer catch and is logged before the empty array is returned.
            User curUser = systemInfo.getUserInfoForName(userName);
            String longUserName = curUser.getLongName();
            String destinationName = getDestinationName(destination);
            String name = nameFormatter.format(new Object[]{longUserName, destinationName});
            String usersDirName = curUser.getHomeDirectory().getAbsolutePath();
            // The absolute home path is given as both arguments to getClientFile on the volume
            // that contains it.
            ClientFile usersDir = volumeManager.getVolumeForPath(usersDirName).getClientFile(usersDirName, usersDirName);
            BackupSet selectedSet = new BackupSet();
            selectedSet.setName(name);
            selectedSet.addSourceRoot(usersDir);
            selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
            // With a destination, the options are set on it and it is attached. Otherwise
            // options[0] is passed as the version mode for a description built from a BackupSrc
            // for the home folder owned by the current user.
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
			// Logged failures fall through to the empty array below.
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new IOExceptionLogMessage(), e);
        } catch (UserNotFoundException e)
        {
        	
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new UserNotFoundLogMessage(), e);
        }
        return new PredefinedOperationSetInfo[0];
	}

}
