/*
 * Offers one predefined CD/DVD backup of the Pictures folder in the current user's home directory.
 * selectOperationSets resolves the user and derives the Pictures path under the home folder. It
 * converts that path to a ClientFile through SystemInfo and passes it, with the formatted name and
 * no exclude rules, to createPredefinedCDDVDSetsForDirectory.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CurrentUserPicturesToCDDVD extends CDDVDSelectorBase
{
	private MessageFormat nameFormatter;
	
	public CurrentUserPicturesToCDDVD()
	{
		nameFormatter = new MessageFormat(Internationalization.__("iPhoto and other Pictures to CD/DVD"));
	}

	@Override
	public PredefinedOperationSetInfo[] selectOperationSets()
	{
		// The executing-user property takes precedence over the JVM's user.name.
		String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
		if (userName == null)
			userName = System.getProperty("user.name");
		String longName;
		FilePath usersPictureDirName;
		try
		{
			User curUser = SystemInfo.getSystemInfo().getUserInfoForName(userName);
			longName = curUser.getLongName();
			usersPictureDirName = FilePath.getFilePath(curUser.getHomeDirectory()).getChild("Pictures");
		} catch (UserNotFoundException e)
		{
			// An unknown user gives an empty array with nothing logged.
			return new PredefinedOperationSetInfo[0];
		}

		ClientFile usersPicturesDir;
		try
		{
			usersPicturesDir = SystemInfo.getSystemInfo().getClientFileForPath(usersPictureDirName);
		} catch (IOException e)
		{
			// A failed lookup is logged with the user's long name, not the exception, and returns
			// an empty array before any name is formatted.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not find Pictures directory for user {0}", new Serializable[] {longName}));
			return new PredefinedOperationSetInfo[0];
		}
		// The long name fills {0} of the localized pattern.
		String name = nameFormatter.format(new Object[]{longName});

		return createPredefinedCDDVDSetsForDirectory(usersPicturesDir, name, null);
	}
}
