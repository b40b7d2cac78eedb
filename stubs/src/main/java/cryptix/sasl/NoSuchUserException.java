// Stand-in for cryptix.sasl.NoSuchUserException (Cryptix SASL library, served by no registry):
// thrown when a password file has no entry for a user.
package cryptix.sasl;

import javax.security.sasl.SaslException;

public class NoSuchUserException extends SaslException
{
	private static final long serialVersionUID = 1L;

	public NoSuchUserException(String user)
	{
		super("No such user: " + user);
	}
}
