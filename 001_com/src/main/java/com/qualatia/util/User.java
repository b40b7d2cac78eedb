package com.qualatia.util;

import java.io.File;
import java.io.Serializable;

/**
 * An account of the system. Platform subclasses add what identifies the account there.
 */
public abstract class User implements Serializable
{
	private static final long serialVersionUID = 3186214957716457611L;
	protected String userName;

	protected User()
	{
	}

	protected User(String inUserName)
	{
		userName = inUserName;
	}

	public String getUserName()
	{
		return userName;
	}

	/**
	 * The full name shown to people; the user name where the system has none.
	 */
	public String getLongName()
	{
		return userName;
	}

	public abstract File getHomeDirectory();

	@Override
	public boolean equals(Object checkObject)
	{
		if (checkObject == null || checkObject.getClass() != getClass())
			return false;
		return userName.equals(((User)checkObject).userName);
	}

	@Override
	public int hashCode()
	{
		return userName.hashCode();
	}

	@Override
	public String toString()
	{
		return userName;
	}
}
