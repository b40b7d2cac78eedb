/*
 * Starts an SMTP server on a free loopback port and writes a .msmtprc in a temporary home
 * directory that points at it. The preferences turn on notifications, including one when a backup
 * starts, and set the sender, recipient and system ID. A backup plan is then run for a user whose
 * home is that directory. Every message received is parsed and collected; the test expects exactly
 * two, start then finish, each with the configured addresses and a subject led by the system ID.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.linux.LinuxUser;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A plan's start and finish notifications reach the SMTP server of the sender account that the
 * preferences name, here one on this machine set in the plan's user's msmtp configuration.
 */
public class EmailNotificationTest
{
	@Test
	public void planStartAndFinishAreMailed() throws Exception
	{
		initExecutor();
		List<MimeMessage> received = Collections.synchronizedList(new ArrayList<MimeMessage>());
		// Port 0 lets the system choose a free port, read back with getPortAllocated. The list is
		// synchronized because the handler runs on server threads.
		SMTPServer server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
				.messageHandler((context, from, to, data) -> received.add(message(data))).build();
		server.start();
		try
		{
			Path home = Files.createTempDirectory("mailhome");
			// The port line goes under defaults, so the account "local" uses it along with its
			// host and from address.
			Files.write(home.resolve(".msmtprc"), ("defaults\nport "+server.getPortAllocated()+"\naccount local\nhost 127.0.0.1\nfrom backup@localhost\n").getBytes(StandardCharsets.UTF_8));
			Properties preferences = IndelibleClientPreferences.getProperties();
			preferences.setProperty(IndelibleClientPreferences.kSendEmailNotificationsPropertyName, "Y");
			preferences.setProperty(IndelibleClientPreferences.kSendEmailNotificationsWhenBackupStartsPropertyName, "Y");
			preferences.setProperty(IndelibleClientPreferences.kEmailNotificationSendFromAddressPropertyName, "backup@localhost");
			preferences.setProperty(IndelibleClientPreferences.kEmailNotificationSendToAddressesPropertyName, "admin@localhost");
			preferences.setProperty(IndelibleClientPreferences.kEmailNotificationSystemIDPropertyName, "Mailtest");
			Path source = Files.createTempDirectory("msrc");
			Files.write(source.resolve("a.txt"), "mailed\n".getBytes(StandardCharsets.UTF_8));
			// The user passed as the second argument has the temporary home, so the notification
			// is sent with its msmtp configuration.
			runPlan(backupAction(new BackupExecutionAction(), source, makeDest(Files.createTempDirectory("mdst"), BackupDest.kSimpleCopyDest)),
					new LinuxUser("mailtest", 0, 0, "mailtest", home.toString()));
			// Exactly two: any extra or missing notification fails here.
			assertEquals(2, received.size());
			String [] expected = {" started at ", " finished at "};
			for (int curMessageNum = 0; curMessageNum < 2; curMessageNum++)
			{
				MimeMessage curMessage = received.get(curMessageNum);
				assertEquals("backup@localhost", curMessage.getFrom()[0].toString());
				assertEquals("admin@localhost", curMessage.getRecipients(Message.RecipientType.TO)[0].toString());
				// The subject must start with "Mailtest: " and contain " started at " for the
				// first message and " finished at " for the second.
				assertTrue(curMessage.getSubject(), curMessage.getSubject().startsWith("Mailtest: ") && curMessage.getSubject().contains(expected[curMessageNum]));
			}
		}
		finally
		{
			// In finally so the server's port is released even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Parses the raw data in a bare Session, used only for parsing. Checked exceptions are
	 * rethrown unchecked so the call fits in an expression.
	 */
	private static MimeMessage message(byte [] data)
	{
		try
		{
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
		}
		catch (MessagingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
