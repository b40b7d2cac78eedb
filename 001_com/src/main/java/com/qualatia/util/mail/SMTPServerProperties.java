package com.qualatia.util.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * The javax.mail session settings for one SMTP server. Authentication is switched on when a user
 * name is given; the password is handed to the session through getAuthenticator().
 */
public class SMTPServerProperties extends Properties
{
	static final long serialVersionUID = 4122309547702818001L;

	private String password;

	public SMTPServerProperties(String host, int port, String userName, String password, boolean useTLS)
	{
		setProperty("mail.transport.protocol", "smtp");
		setProperty("mail.smtp.host", host);
		setProperty("mail.smtp.port", Integer.toString(port));
		if (userName != null)
		{
			setProperty("mail.smtp.user", userName);
			setProperty("mail.smtp.auth", "true");
		}
		if (useTLS)
			setProperty("mail.smtp.starttls.enable", "true");
		this.password = password;
	}

	public String getHost()
	{
		return getProperty("mail.smtp.host");
	}

	public int getPort()
	{
		return Integer.parseInt(getProperty("mail.smtp.port"));
	}

	public String getUserName()
	{
		return getProperty("mail.smtp.user");
	}

	public void setMailDebug(boolean mailDebug)
	{
		setProperty("mail.debug", Boolean.toString(mailDebug));
	}

	/**
	 * Returns the authenticator for the session, null when the server needs no login
	 */
	public Authenticator getAuthenticator()
	{
		final String userName = getUserName();
		if (userName == null)
			return null;
		return new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(userName, password);
			}
		};
	}
}
