package com.qualatia.util.linux;

import com.qualatia.util.User;

import java.io.File;

/**
 * A user from the passwd data. Two LinuxUsers are the same user when their UIDs are equal.
 */
public class LinuxUser extends User
{
	private static final long serialVersionUID = -2377180464962817214L;
	private int uid;
	private int gid;
	private String longName;
	private String homeDirectory;

	public LinuxUser(String inUserName, int inUID, int inGID, String inLongName, String inHomeDirectory)
	{
		super(inUserName);
		uid = inUID;
		gid = inGID;
		longName = inLongName;
		homeDirectory = inHomeDirectory;
	}

	/**
	 * Makes the user of one /etc/passwd entry (name:password:uid:gid:gecos:home:shell, split at
	 * the colons); null if it is malformed.
	 */
	public static LinuxUser fromPasswdEntry(String [] fields)
	{
		if (fields.length < 6 || fields[0].length() == 0)
			return null;
		try
		{
			String gecosName = fields[4].split(",", -1)[0];
			return new LinuxUser(fields[0], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					gecosName.length() > 0 ? gecosName : fields[0], fields[5]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public int getUID()
	{
		return uid;
	}

	public int getGID()
	{
		return gid;
	}

	@Override
	public String getLongName()
	{
		return longName;
	}

	@Override
	public File getHomeDirectory()
	{
		return new File(homeDirectory);
	}

	@Override
	public boolean equals(Object checkObject)
	{
		return checkObject instanceof LinuxUser && ((LinuxUser)checkObject).uid == uid;
	}

	@Override
	public int hashCode()
	{
		return uid;
	}
}
