/*
 * Offers one predefined CD/DVD backup of the Music folder in the current user's home directory.
 * selectOperationSets resolves the user from a system property and derives the Music path under
 * the home folder. It turns that path into a ClientFile through SystemInfo and passes it, with the
 * formatted name and no exclude rules, to createPredefinedCDDVDSetsForDirectory.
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

public class CurrentUserMusicToCDDVD extends CDDVDSelectorBase
{
	private MessageFormat nameFormatter;
	
	public CurrentUserMusicToCDDVD()
	{
		nameFormatter = new MessageFormat(Internationalization.__("iTunes and other Music/Videos to CD/DVD"));
	}

	@Override
	public PredefinedOperationSetInfo[] selectOperationSets()
	{
		// The executing-user property takes precedence over the JVM's user.name.
		String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
		if (userName == null)
			userName = System.getProperty("user.name");
		String longName;
		FilePath usersMusicDirName;
		try
		{
			User curUser = SystemInfo.getSystemInfo().getUserInfoForName(userName);
			longName = curUser.getLongName();
			usersMusicDirName = FilePath.getFilePath(curUser.getHomeDirectory()).getChild("Music");
		} catch (UserNotFoundException e)
		{
			// An unknown user gives an empty array without logging.
			return new PredefinedOperationSetInfo[0];
		}

		// Stays empty if the ClientFile lookup fails, so the caller then gets no entries.
		PredefinedOperationSetInfo [] retValue = new PredefinedOperationSetInfo[0];
		try
		{
			ClientFile usersPicturesDir = SystemInfo.getSystemInfo().getClientFileForPath(usersMusicDirName);
			// The long name fills {0} of the localized pattern.
			String name = nameFormatter.format(new Object[]{longName});
			retValue = createPredefinedCDDVDSetsForDirectory(usersPicturesDir, name, null);
		} catch (IOException e)
		{
			// Only the user's long name is logged, not the exception itself.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not find Music directory for user {0}", new Serializable[] {longName}));
		}
		return retValue;
	}
}
