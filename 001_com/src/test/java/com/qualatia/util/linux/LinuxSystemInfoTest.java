/*
 * Checks the host's user list: getUsers must contain an entry named root with UID 0,
 * getUserInfoForUID(0) must return it, and isAdminUser must accept it.
 */
package com.qualatia.util.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.util.User;

import org.junit.Test;

public class LinuxSystemInfoTest
{
	@Test
	public void usersFromPasswdIncludeRoot() throws Exception
	{
		LinuxSystemInfo systemInfo = new LinuxSystemInfo();
		boolean foundRoot = false;
		for (LinuxUser curUser:systemInfo.getUsers())
			foundRoot |= curUser.getUID() == 0 && curUser.getUserName().equals("root");
		assertTrue(foundRoot);
		User root = systemInfo.getUserInfoForUID(0);
		assertEquals("root", root.getUserName());
		assertTrue(systemInfo.isAdminUser(root));
	}
}
