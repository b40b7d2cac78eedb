/*
 * Offers a CD/DVD backup of the executing user's Pictures folder. It finds the user by name, takes
 * the "Pictures" child of their home directory and resolves it to a client file. It formats a
 * localized label from the user's long name and hands the folder and label to the base class, with
 * no exclude rules. If the user can't be found or the folder can't be resolved, it returns an
 * empty array, so nothing is offered.
 */
package com.qualatia.indelible.client.databackup.operationsetselectors;

import com.qualatia.indelible.client.databackup.PredefinedOperationSetInfo;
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
    /**
     * The localized pattern takes the user's long name as argument {0}; a missing key yields the
     * "!key!" text from Localizable.
     */
    private MessageFormat nameFormatter = new MessageFormat(Localizable.getString("CurrentUserPicturesToCDVD.description"));
    public CurrentUserPicturesToCDDVD()
    {
        super();
    }


    /**
     * This selector returns an operation set that backs up the executing user's Pictures directory to CD/DVD
     */
    public PredefinedOperationSetInfo[] selectOperationSets()
    {
        // This system property lets the caller name the user to back up; the JVM's own user.name
        // is used only when it is unset.
        String userName = System.getProperty("com.qualatia.indelible.databackup.executingUser");
        
        if (userName == null)
            userName = System.getProperty("user.name");
        
        String longName;
        FilePath usersPictureDirName;
        ClientFile usersPicturesDir;

        try
        {
            User curUser = SystemInfo.getSystemInfo().getUserInfoForName(userName);
            longName = curUser.getLongName();
            // The path is built but not checked here; whether it exists is only found out when it
            // is resolved below.
            usersPictureDirName = FilePath.getFilePath(curUser.getHomeDirectory()).getChild("Pictures");
        }
        catch (UserNotFoundException e)
        {
            // An unknown user is not logged; the selector simply offers no sets.
            return new PredefinedOperationSetInfo[] { };
        }
        try
        {
            usersPicturesDir = SystemInfo.getSystemInfo().getClientFileForPath(usersPictureDirName);
        }
        catch (IOException e)
        {
            // The long name is already known at this point, so the log message can name the user
            // even though the folder lookup failed.
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not find Pictures directory for user {0}", new Serializable[]{longName}));
            return new PredefinedOperationSetInfo[] {};
        }
        String name = nameFormatter.format(new Object[]{longName});

        return createPredefinedCDDVDSetsForDirectory(usersPicturesDir, name, null);
    }


}
