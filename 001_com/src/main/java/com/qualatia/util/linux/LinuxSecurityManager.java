package com.qualatia.util.linux;

import com.qualatia.util.SystemSecurityManager;
import com.qualatia.util.User;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.apache.log4j.Logger;

/**
 * Switches the file-system UID and GID of the calling thread (setfsuid/setfsgid are per thread on
 * Linux). Only a process running as root can switch; otherwise the calls change nothing.
 */
public class LinuxSecurityManager extends SystemSecurityManager
{
	interface CLibrary extends Library
	{
		int setfsuid(int fsuid);
		int setfsgid(int fsgid);
		int geteuid();
		int getegid();
	}

	private static CLibrary libc;
	private Logger logger = Logger.getLogger(getClass());

	private static synchronized CLibrary getLibC()
	{
		if (libc == null)
			libc = Native.load("c", CLibrary.class);
		return libc;
	}

	@Override
	protected void switchTo(User user)
	{
		CLibrary c = getLibC();
		if (user instanceof LinuxUser)
			setIDs(((LinuxUser)user).getUID(), ((LinuxUser)user).getGID());
		else
			setIDs(c.geteuid(), c.getegid());
	}

	@Override
	protected void switchToAdmin()
	{
		setIDs(0, 0);
	}

	private void setIDs(int uid, int gid)
	{
		CLibrary c = getLibC();
		if (c.geteuid() != 0)
		{
			logger.debug("Not running as root, cannot act as uid "+uid);
			return;
		}
		c.setfsgid(gid);
		c.setfsuid(uid);
	}
}
