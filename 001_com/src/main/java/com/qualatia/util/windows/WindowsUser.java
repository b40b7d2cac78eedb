/*
 * Represents a user whose name may carry a "Domain\" prefix, which the constructor splits into
 * Domain and userName. getLongName joins the two again, while toString and equals use only the
 * bare name.
 */
package com.qualatia.util.windows;

import com.qualatia.util.User;

import java.io.File;

public class WindowsUser extends User 
{
	private static final long serialVersionUID = -7172211261090075960L;
	protected String Domain;
	
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return Domain;
	}
	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		Domain = domain;
	}
	
	/**
	 * @param inUserName user name, optionally prefixed with "Domain\"
	 */
	public WindowsUser(String inUserName)
	{
		if (inUserName == null)
		{
			throw new IllegalArgumentException("userName should not be null");
		}
			
		if (inUserName.contains("\\"))
		{
			// The regex "\\\\" matches one backslash, so "CORP\alice" gives ["CORP","alice"].
			// "a\b\c" gives three parts, and "CORP\" gives just ["CORP"] because split drops
			// trailing empty strings, so both are rejected below. "\alice" passes with an empty
			// Domain.
			String userparts[] = inUserName.split("\\\\"); 
			if(userparts.length != 2)
			{
				throw new IllegalArgumentException("Domain\\username not formatted Correctly.");
			}
			Domain = userparts[0];
			userName = userparts[1];
		}else
		{
			userName = inUserName;
		}
	}
	
    /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString()
    {
       return userName;
    }
    
    /* (non-Javadoc)
     * @see com.qualatia.util.User#getLongName()
     */
    @Override
    public String getLongName()
    {
    	return Domain == null ? userName : Domain + "\\" + userName;
    }
    
    /* (non-Javadoc)
     * @see com.qualatia.util.User#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object checkObject)
    {
    	if (checkObject == null)
         {
             return false;
         }
         // The exact class match means subclasses never compare equal. Domain is ignored, so
         // "A\bob" equals "B\bob".
         if (checkObject.getClass() != WindowsUser.class)
         {
             return false;
         }
         WindowsUser checkUser = (WindowsUser)checkObject;
         if (checkUser.userName.equals(userName))
         {
             return true;
         }
         return false;
    }
    
	/* (non-Javadoc)
	 * @see com.qualatia.util.User#getHomeDirectory()
	 */
	@Override
	public File getHomeDirectory()
	{
		// Returns the home directory of the running JVM, whichever user this object names.
		return new File(System.getProperty("user.home"));
	}
}
