/*
 * Keeps the set of local users who are treated as the admin user when they connect over a socket,
 * and can keep their UIDs in a file in the preferences folder. One instance is installed through
 * initExecutorSecurityManager, and until then the static lookup answers with the system admin
 * user. The constructor loads the saved UIDs. A preference listener writes or deletes the file
 * whenever the retain setting changes. Subclasses supply the file writing and the permission
 * check.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class ExecutorSecurityManager
{
	private static ExecutorSecurityManager singleton;
	/**
	 * Only the first call installs an instance; later calls are ignored, even with a different
	 * manager.
	 */
	public static void initExecutorSecurityManager(ExecutorSecurityManager securityManager)
	{
		if (singleton == null)
			singleton = securityManager;
	}
	
	public static ExecutorSecurityManager getExecutorSecurityManager()
	{
		return singleton;
	}
	
	/**
	 * Before any manager is installed, every caller is treated as the admin user.
	 */
	public static User getSocketAuthenticatedUserStatic() throws UserNotFoundException
	{
		if (singleton != null)
			return singleton.getSocketAuthenticatedUser();
		return SystemInfo.getSystemInfo().getAdminUser();
	}
	
	/**
	 * Users whose socket identity is swapped for the admin user; filled from the users file and by
	 * addAdminUser.
	 */
	protected HashSet<User>	adminUsers;
	private MonitoredProperties preferences;
	protected boolean retainAuthentications;

	public static final String kAuthenticatedFile = "users";
    
    
    protected ExecutorSecurityManager()
    {
    	adminUsers = new HashSet<User>();
    	preferences = IndelibleClientPreferences.getProperties();

    	
    	// After a change, the listener reads the preference again, then rewrites or removes the
    	// file.
    	preferences.addPropertyChangeListener("com.qualatia.indelible.client.RetainAuthorization", new PropertyChangeListener()
    			{

					public void propertyChange(PropertyChangeEvent evt) {
						retainAuthorizationChanged();						
					}
    		
    			});
    	setRetainFromPreferences();
    	
    	
    	// writeUsersFile and checkUsersFilePermissions are called from this constructor, so a
    	// subclass's versions run before that subclass's own field initializers and constructor
    	// body.
    	File usersFile = getUsersFile();
    	if (retainAuthentications && checkUsersFilePermissions())
    	{
			if (usersFile.exists())
			{
				boolean rewriteNeeded = false;
				try {
					BufferedReader usersReader = new BufferedReader(new FileReader(usersFile));
					try {
						String curLine;
						while((curLine = usersReader.readLine()) != null)
						{
							try
							{
								// Each line holds one numeric UID. A line that is not a number, or
								// names no known user, is logged and skipped, and makes
								// writeUsersFile run once after the whole file is read.
								int curUserID = Integer.parseInt(curLine);
								User curUser = SystemInfo.getSystemInfo().getUserInfoForUID(curUserID);
								adminUsers.add(curUser);
							} catch (NumberFormatException e)
							{
								rewriteNeeded = true;
								Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
							} catch (UserNotFoundException e) {
								rewriteNeeded = true;
								Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
							}
						}
						usersReader.close();
						if (rewriteNeeded)
							writeUsersFile();
					} catch (IOException e) {
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}

				} catch (IOException e1) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
				}			
    		}
    	}	else
    	{
    		// When retention is off or the permission check fails, any existing users file is
    		// removed.
    		usersFile.delete();
    	}
    }
   
    
	public File getUsersFile()
	{
		return new File(IndelibleClientPreferences.getPreferencesDir(), kAuthenticatedFile);
	}
	
	protected abstract void writeUsersFile() throws IOException;
	
	protected abstract boolean checkUsersFilePermissions();
	
	void setRetainFromPreferences()
	{
		String retain = preferences.getProperty("com.qualatia.indelible.client.RetainAuthorization", 
				"N");
		// Only the exact string Y turns retention on; the default N, a lowercase y or any other
		// value leaves it off.
		if (retain.equals("Y"))
			retainAuthentications = true;
		else
			retainAuthentications = false;
	}
	
	void retainAuthorizationChanged()
	{
		setRetainFromPreferences();
		if (retainAuthentications)
		{
			try {
				writeUsersFile();
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		else
		{
			File usersFile = getUsersFile();
			if (usersFile.exists())
				usersFile.delete();
		}
	}
	
	public User getSocketAuthenticatedUser() throws UserNotFoundException
	{
		User socketUser = SystemInfo.getSystemInfo().getSocketAuthenticatedUser();
		// A listed user is swapped for the admin user; anyone else is returned unchanged.
		if (adminUsers.contains(socketUser))
		{
			return SystemInfo.getSystemInfo().getAdminUser();
		}
		return socketUser;
	}
	
	public void addAdminUser(User adminUser) throws UserNotFoundException, PermissionDeniedException
	{
		User socketAuthenticatedUser = SystemInfo.getSystemInfo().getSocketAuthenticatedUser();
		// The caller must already be listed or be the admin user, otherwise the request is refused
		// before anything changes.
		if (!adminUsers.contains(socketAuthenticatedUser) && !socketAuthenticatedUser.equals(SystemInfo.getSystemInfo().getAdminUser()))
			throw new PermissionDeniedException();
		// Adding a user who is already listed changes nothing and writes nothing; a failed write
		// is only logged, and the user stays listed in memory.
		if (!adminUsers.contains(adminUser))
		{
			adminUsers.add(adminUser);
			if (retainAuthentications)
			{
				try {
					writeUsersFile();
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
	}
}
