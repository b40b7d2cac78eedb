/*
 * Abstract base for handling users and privileges. It reports the current user, opens a Unix
 * domain socket as a given user, runs an application with administrator rights, and accepts
 * preferences. Subclasses also receive property changes. The static field holds one instance for
 * use across the package.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.User;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public abstract class UISecurityManager implements PropertyChangeListener
{
	static UISecurityManager securityManager;
	protected Logger logger = Logger.getLogger(getClass());
	
	public abstract void setPreferences(MonitoredProperties preferences);
	public abstract User getCurrentUser();
	public abstract AFUNIXSocket openSocketAsUser(AFUNIXSocketAddress socketAddress, AFUNIXSocketAddress privilegedSocket, User user) throws IOException;
	public abstract boolean runAppAsAdmin(FilePath appPath, String args[]);
	public abstract void runPerPreferences(boolean runAsAdmin);
}
