/*
 * Pairs a sender address with its SMTP server settings. Equality looks only at the address and the
 * server's host and port, while hashCode uses the address alone; this stays consistent because
 * equal accounts share that address.
 */
package com.qualatia.util.mail;

import java.io.Serializable;

/**
 * A mail account to send from: its address and the SMTP server that sends for it
 */
public class SMTPMailAccount implements Serializable
{
	static final long serialVersionUID = 4122309547702818002L;

	private String emailAddress;
	private SMTPServerProperties smtpServer;

	public SMTPMailAccount(String emailAddress, SMTPServerProperties smtpServer)
	{
		this.emailAddress = emailAddress;
		this.smtpServer = smtpServer;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public SMTPServerProperties getSMTPServer()
	{
		return smtpServer;
	}

	public boolean equals(Object checkObject)
	{
		if (!(checkObject instanceof SMTPMailAccount))
			return false;
		SMTPMailAccount checkAccount = (SMTPMailAccount)checkObject;
		// Credentials and the TLS setting are ignored, so two logins to the same server count as
		// one account. A null address or server throws here.
		return emailAddress.equals(checkAccount.emailAddress) && smtpServer.getHost().equals(checkAccount.smtpServer.getHost())
				&& smtpServer.getPort() == checkAccount.smtpServer.getPort();
	}

	public int hashCode()
	{
		return emailAddress.hashCode();
	}

	public String toString()
	{
		return emailAddress;
	}
}
