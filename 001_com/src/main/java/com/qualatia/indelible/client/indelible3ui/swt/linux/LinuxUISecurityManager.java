package com.qualatia.indelible.client.indelible3ui.swt.linux;

import com.qualatia.indelible.client.indelible3ui.UISecurityManager;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Linux has no per-connection privilege helper: the daemon checks the peer credentials of the
 * socket, so sockets are opened as the user running the GUI, and running as administrator goes
 * through pkexec.
 */
public class LinuxUISecurityManager extends UISecurityManager
{
	private MonitoredProperties preferences;

	@Override
	public void setPreferences(MonitoredProperties preferences)
	{
		this.preferences = preferences;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	@Override
	public User getCurrentUser()
	{
		try
		{
			return SystemInfo.getSystemInfo().getUser();
		}
		catch (UserNotFoundException e)
		{
			logger.error(new ErrorLogMessage("Could not find the current user"), e);
			return null;
		}
	}

	/**
	 * The daemon sees this process's uid; when another user was asked for, it decides whether to
	 * accept us (and refuses with PermissionDeniedException if not).
	 */
	@Override
	public AFUNIXSocket openSocketAsUser(AFUNIXSocketAddress socketAddress, AFUNIXSocketAddress privilegedSocket, User user) throws IOException
	{
		User current = getCurrentUser();
		if (user != null && !user.equals(current))
			logger.warn(new WarnLogMessage("Connecting as {0}; the service decides whether {1} may act for it", user.getUserName(), current == null ? "?" : current.getUserName()));
		return AFUNIXSocket.connectTo(privilegedSocket);
	}

	@Override
	public boolean runAppAsAdmin(FilePath appPath, String[] args)
	{
		ArrayList<String> command = new ArrayList<String>();
		if (!getCurrentUser().equals(SystemInfo.getSystemInfo().getAdminUser()))
		{
			if (!new File("/usr/bin/pkexec").exists())
				return false;
			command.add("/usr/bin/pkexec");
		}
		command.add(appPath.toString());
		if (args != null)
			command.addAll(Arrays.asList(args));
		try
		{
			new ProcessBuilder(command).inheritIO().start();
			return true;
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not start {0}", appPath.toString()), e);
			return false;
		}
	}

	/**
	 * The GUI runs as the user who started it; nothing to switch.
	 */
	@Override
	public void runPerPreferences(boolean runAsAdmin)
	{
	}
}
