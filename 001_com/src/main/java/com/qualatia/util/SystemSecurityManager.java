package com.qualatia.util;

/**
 * Lets the calling thread act as another user for file access, or as the system administrator,
 * and go back. Handed out by SystemInfo.getSecurityManager(); the method names follow the Windows
 * calls they stand for there.
 */
public abstract class SystemSecurityManager
{
	// Threads a thread starts act as its user (Linux hands them its file-system IDs) and so take its record of it
	private ThreadLocal<User> impersonatedUser = new InheritableThreadLocal<User>();

	/**
	 * The calling thread acts as runAsUser until RevertToSelf.
	 */
	public void runAsUser(User runAsUser)
	{
		impersonatedUser.set(runAsUser);
		switchTo(runAsUser);
	}

	/**
	 * Back from runAsSystemAdmin to the impersonated user, or to the process's own identity.
	 */
	public void runAsUser()
	{
		switchTo(impersonatedUser.get());
	}

	public void runAsSystemAdmin()
	{
		switchToAdmin();
	}

	public void RevertToSelf()
	{
		impersonatedUser.remove();
		switchTo(null);
	}

	/**
	 * Enables the privileges needed before impersonating; nothing to do where there are none.
	 */
	public void SetSecurityTokens()
	{
	}

	public boolean isImpersanatingUser()
	{
		return impersonatedUser.get() != null;
	}

	/**
	 * Makes the calling thread act as the given user, or as the process itself for null.
	 */
	protected abstract void switchTo(User user);

	protected abstract void switchToAdmin();
}
