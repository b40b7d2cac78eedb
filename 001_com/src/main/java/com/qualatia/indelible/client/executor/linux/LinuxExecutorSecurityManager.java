package com.qualatia.indelible.client.executor.linux;

import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.util.User;
import com.qualatia.util.linux.LinuxUser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Keeps the users granted administrator rights in the "users" file of the preferences directory,
 * one UID a line, owned by root and readable by root only.
 */
public class LinuxExecutorSecurityManager extends ExecutorSecurityManager
{
	@Override
	protected synchronized void writeUsersFile() throws IOException
	{
		File usersFile = getUsersFile();
		File tempFile = new File(usersFile.getParentFile(), usersFile.getName()+".new");
		tempFile.delete();
		Files.createFile(tempFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		FileWriter usersWriter = new FileWriter(tempFile);
		try
		{
			for (User curUser:adminUsers)
				usersWriter.write(((LinuxUser)curUser).getUID()+"\n");
		}
		finally
		{
			usersWriter.close();
		}
		if (!tempFile.renameTo(usersFile))
		{
			tempFile.delete();
			throw new IOException("Could not replace "+usersFile);
		}
	}

	/**
	 * The file is trusted only if root owns it and nobody else may write it.
	 */
	@Override
	protected boolean checkUsersFilePermissions()
	{
		File usersFile = getUsersFile();
		if (!usersFile.exists())
			return true;
		try
		{
			PosixFileAttributes attributes = Files.readAttributes(usersFile.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			Set<PosixFilePermission> permissions = attributes.permissions();
			return attributes.owner().getName().equals("root") && !permissions.contains(PosixFilePermission.GROUP_WRITE)
				&& !permissions.contains(PosixFilePermission.OTHERS_WRITE);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
