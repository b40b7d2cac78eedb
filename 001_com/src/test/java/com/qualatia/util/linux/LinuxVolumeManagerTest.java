/*
 * Checks LinuxVolumeManager against the host's real mount table. The volume for a new temporary
 * directory must be the online mount with the longest mount point that contains that directory. A
 * separate case checks that octal escapes are decoded.
 */
package com.qualatia.util.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LinuxVolumeManagerTest
{
	@Test
	public void volumeForTempDirIsItsLongestMount() throws Exception
	{
		File tempDir = Files.createTempDirectory("volumetest").toFile().getCanonicalFile();
		try
		{
			LinuxVolume volume = (LinuxVolume)new LinuxVolumeManager().getVolumeForPath(tempDir.getPath());
			assertNotNull(volume);
			String mountPoint = volume.getMountPoint();
			assertTrue(mountPoint.equals("/") || tempDir.getPath().startsWith(mountPoint + "/"));
			String longest = "";
			for (String[] curMount:LinuxVolumeManager.readMounts())
			{
				// Appending "/" keeps a mount at /tmp from claiming /tmpx; "/" needs its own test
				// because "//" is a prefix of nothing.
				if ((curMount[1].equals("/") || tempDir.getPath().startsWith(curMount[1] + "/")) && curMount[1].length() > longest.length())
					longest = curMount[1];
			}
			assertEquals(longest, mountPoint);
			assertTrue(volume.isOnline());
		}
		finally
		{
			tempDir.delete();
		}
	}

	@Test
	public void mountTableEscapesAreDecoded()
	{
		assertEquals("/media/my disk\\x", LinuxVolumeManager.unescape("/media/my\\040disk\\134x"));
	}
}
