// Stand-in for the network file-system library's AuthenticationFailureException (served by no
// registry): an entity or server could not prove its identity.
package com.qualatia.indelible.indeliblefs.security;

public class AuthenticationFailureException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthenticationFailureException(String message)
	{
		super(message);
	}
}
