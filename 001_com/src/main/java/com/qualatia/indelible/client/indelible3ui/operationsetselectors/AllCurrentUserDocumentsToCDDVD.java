/*
 * Offers one predefined CD/DVD backup of the current user's home directory, leaving out its
 * Applications and Library subfolders. selectOperationSets resolves the user and home folder and
 * names the plan from the user's long name. It then hands the folder, name and exclude rules to
 * createPredefinedCDDVDSetsForDirectory in CDDVDSelectorBase, which builds the set and its disc
 * destination.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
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

public class AllCurrentUserDocumentsToCDDVD extends CDDVDSelectorBase
{
	private MessageFormat nameFormatter;
	public AllCurrentUserDocumentsToCDDVD()
	{
		super();
		nameFormatter = new MessageFormat(Internationalization.__("All Document Files to CD/DVD"));
	}
	@Override
	public PredefinedOperationSetInfo[] selectOperationSets()
	{
		try
		{
			// The executing-user property takes precedence over the JVM's user.name.
			String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
			if (userName == null)
				userName = System.getProperty("user.name");
			String longName, usersDirName;
			try
			{
				User curUser = SystemInfo.getSystemInfo().getUserInfoForName(userName);
				longName = curUser.getLongName();
				usersDirName = curUser.getHomeDirectory().getAbsolutePath();
			} catch (UserNotFoundException e)
			{
				// An unknown user gives an empty array with nothing logged.
				return new PredefinedOperationSetInfo[0];
			}
			ClientFile usersDir = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(usersDirName)
					.getClientFile(usersDirName, usersDirName);
			// Only the long name is supplied, as {0}; the disc destination comes from the base
			// class, so no destination name is formatted.
			String name = nameFormatter.format(new Object[]{longName});
			// The rules are wrapped in a one-element array; the base class adds them to the set
			// only when its disc destination is present.
			return createPredefinedCDDVDSetsForDirectory(usersDir, name, new RuleSet[] {getDocumentsExcludeRules(usersDir)});
		} catch (IOException e)
		{
			// An IOException from the volume or ClientFile lookup is logged, and the method
			// returns an empty array.
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new IOExceptionLogMessage(), e);
		}
		return new PredefinedOperationSetInfo[0];
	}
	/**
	 * Builds the same two rules relative to userDir as AllCurrentUserDocuments, in a set named
	 * "Non-document files".
	 */
	public RuleSet getDocumentsExcludeRules(File userDir)
	{
		String [] excludeDirs = new String[] {"Applications", "Library"};
		RuleSet returnSet = new RuleSet();
		returnSet.setName(Internationalization.__("Non-document files"));
		for (int curRuleNum = 0; curRuleNum < excludeDirs.length; curRuleNum++)
		{
			SubDirectoryOfRule curRule = new SubDirectoryOfRule(new File(userDir, excludeDirs[curRuleNum]), true);
			returnSet.addRule(curRule);
		}        	
		return returnSet;
	}
	
}
