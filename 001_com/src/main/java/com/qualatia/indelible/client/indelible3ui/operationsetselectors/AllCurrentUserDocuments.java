/*
 * Offers one predefined backup of the current user's home directory to the default destination,
 * leaving out its Applications and Library subfolders. selectOperationSets resolves the user from
 * a system property and finds the home folder's ClientFile through the inherited volume manager.
 * It then builds a BackupSet named from the user's long name and the destination name. When a
 * default destination exists, the returned entry carries the configured set; otherwise it carries
 * a null set with only a name and description. An IOException or later UserNotFoundException is
 * logged and yields an empty array.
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
import com.qualatia.util.rules.RuleSet;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class AllCurrentUserDocuments extends DefaultDestinationDriveSelector
{
	/**
	 * Built once in the constructor from the localized pattern; selectOperationSets fills {0} with
	 * the long user name and {1} with the destination name, and a pattern without those
	 * placeholders ignores them.
	 */
	MessageFormat nameFormatter;
	public AllCurrentUserDocuments(OperationSetManager inOSM)
	{
		super(inOSM);
		nameFormatter = new MessageFormat(Internationalization.__("All Document Files"));
	}

	public PredefinedOperationSetInfo[] selectOperationSets()
	{
		// The executing-user property takes precedence, so a run on another user's behalf picks
		// that user; the JVM's user.name is used only when the property is unset.
		String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
        if (userName == null)
            userName = System.getProperty("user.name");
        try
        {
            BackupDest destination;

            destination = getDefaultDestination();
            String longUserName, usersDirName;
            try
            {
                User curUser = systemInfo.getUserInfoForName(userName);
                longUserName = curUser.getLongName();
                usersDirName = curUser.getHomeDirectory().getAbsolutePath();
            } catch (UserNotFoundException e)
            {
                // An unknown user here gives an empty array without logging, unlike a
                // UserNotFoundException thrown later in the block, which the outer catch logs.
                return new PredefinedOperationSetInfo[0];
            }
            // The absolute home path is passed as both arguments to the volume that contains it;
            // an IOException from this lookup falls to the outer catch.
            ClientFile usersDir = volumeManager.getVolumeForPath(usersDirName).getClientFile(usersDirName, usersDirName);
            String destinationName = getDestinationName(destination);
            String name = nameFormatter.format(new Object[]{longUserName, destinationName});
            // options[0] is also passed as the version mode to the static description built when
            // there is no destination.
            BackupDestOption [] options = new BackupDestOption [] {BackupDest.kVersionedDest, BackupDest.kCreateNewFolders,
                    BackupDest.kLeaveMissingItems};
            BackupSet selectedSet = new BackupSet();
            selectedSet.setName(name);
            selectedSet.addSourceRoot(usersDir);
            selectedSet.setOwner(SystemInfo.getSystemInfo().getUser());
            // Without a default destination no BackupSet is handed out; the description passes
            // null in the slot where AllNonSystemFilesSelector passes its exclude rules.
            if (destination != null)
            {
                // The options are applied to the destination object from getDefaultDestination
                // before it is attached to the set.
                destination.setOptions(options);
                selectedSet.addBackupDest(destination);
                selectedSet.addExcludeRule(getDocumentsExcludeRules(usersDir));
                return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(selectedSet, selectedSet.getName(), selectedSet.getLongDescription())};
            }
            else
                return new PredefinedOperationSetInfo[] {new PredefinedOperationSetInfo(null, name, 
                        BackupSet.getLongDescription(new BackupSrc[]{new BackupSrc(usersDir, selectedSet.getOwner())}, null,
                                options[0], 0, null, null))};
        } catch (IOException e)
        {
			// Both failures are logged and fall through to the empty array at the end, so callers
			// never see these exceptions.
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new IOExceptionLogMessage(), e);
        } catch (UserNotFoundException e)
        {
        	
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new UserNotFoundLogMessage(), e);
        }
        return new PredefinedOperationSetInfo[0];
	}

	/**
	 * Returns a RuleSet named "Non-document files" with one SubDirectoryOfRule per entry;
	 * AllCurrentUserDocumentsToCDDVD builds the same list, so the two must be kept in step.
	 */
	public RuleSet getDocumentsExcludeRules(File userDir)
	{
		String [] excludeDirs = new String[] {"Applications", "Library"};
		RuleSet returnSet = new RuleSet();
		returnSet.setName(Internationalization.__("Non-document files"));
		for (int curRuleNum = 0; curRuleNum < excludeDirs.length; curRuleNum++)
		{
			// Each name is resolved against userDir, so a home of /Users/a yields rules for
			// /Users/a/Applications then /Users/a/Library.
			SubDirectoryOfRule curRule = new SubDirectoryOfRule(new File(userDir, excludeDirs[curRuleNum]), true);
			returnSet.addRule(curRule);
		}        	
		return returnSet;
	}
}
