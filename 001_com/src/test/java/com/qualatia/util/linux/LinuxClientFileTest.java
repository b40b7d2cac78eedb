/*
 * Checks LinuxClientFile metadata on real files. A regular file reports its type and length, and a
 * mode and access and modify times set through setMetaData read back exactly. A symbolic link to a
 * nonexistent target still exists, is not a file and has no forks. Applying the link's metadata to
 * an empty regular file turns that file into a matching link.
 */
package com.qualatia.util.linux;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class LinuxClientFileTest
{
	@Test
	public void readsAndSetsModeAndTimes() throws Exception
	{
		File dir = Files.createTempDirectory("clientfile").toFile();
		Files.write(new File(dir, "f").toPath(), new byte[123]);
		ClientFile file = SystemInfo.getSystemInfo().getClientFileForFile(dir).getChild("f");
		LinuxClientFileMetaData md = (LinuxClientFileMetaData)file.getMetaData();
		Assert.assertEquals(ClientFileMetaData.kTypeFile, md.getFileType());
		Assert.assertEquals(123, md.getDataLength());
		// Octal 0640 is rw-r-----.
		md.setMode(0640);
		// The 123 ms part makes the check below fail if the modify time is kept only to the
		// second.
		md.setModifyTime(new Date(1300000000123L));
		md.setAccessTime(new Date(1400000000000L));
		file.setMetaData(md);
		Assert.assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
		LinuxClientFileMetaData readMD = (LinuxClientFileMetaData)file.getMetaData();
		Assert.assertEquals(1300000000123L, readMD.getModifyTime().getTime());
		Assert.assertEquals(1400000000000L, readMD.getAccessTime().getTime());
		// The written metadata and the re-read metadata must agree under looseEquals.
		Assert.assertTrue(md.looseEquals(readMD));
	}

	@Test
	public void symbolicLinksAreReadAndRecreated() throws Exception
	{
		File dir = Files.createTempDirectory("clientfile").toFile();
		// The target is relative and does not exist, so exists() below must look at the link
		// itself rather than follow it.
		Files.createSymbolicLink(new File(dir, "link").toPath(), Paths.get("missing/target"));
		ClientFile dirFile = SystemInfo.getSystemInfo().getClientFileForFile(dir);
		ClientFile link = dirFile.getChild("link");
		Assert.assertTrue(link.exists());
		Assert.assertFalse(link.isFile());
		Assert.assertEquals(0, link.getNumForks());
		LinuxClientFileMetaData md = (LinuxClientFileMetaData)link.getMetaData();
		Assert.assertEquals(ClientFileMetaData.kTypeSymbolicLink, md.getFileType());
		Assert.assertEquals("missing/target", md.getLinkTarget());
		ClientFile copy = dirFile.getChild("copy");
		// copy starts as an empty regular file; setMetaData must replace it with a link, as the
		// isSymbolicLink check shows.
		Files.write(copy.toPath(), new byte[0]);
		copy.setMetaData(md);
		Path copyPath = copy.toPath();
		Assert.assertTrue(Files.isSymbolicLink(copyPath));
		Assert.assertEquals(Paths.get("missing/target"), Files.readSymbolicLink(copyPath));
		// Modify time is compared on the link itself as read back through getMetaData.
		Assert.assertEquals(md.getModifyTime(), copy.getMetaData().getModifyTime());
	}
}
