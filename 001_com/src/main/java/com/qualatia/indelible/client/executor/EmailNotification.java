/*
 * Sends notification messages, optionally with an exported slice of the tree log, either by
 * posting a form to an HTTP endpoint or through an SMTP account. A vendor property read once per
 * instance chooses the transport. sendEmailNotification reads the preferences from a Properties
 * object, builds the recipient list and an optional SMS gateway address, and picks a sender
 * account when SMTP is used. It then calls sendEmail once for the recipients and once for the SMS
 * address. sendEmail renders the log through a counting log4j appender into memory before
 * dispatching.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.PreferencesModel;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.client.logging.LoggingRangeIterator;
import com.qualatia.util.SSLExcludeCipherConnectionHelper;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;
import com.qualatia.util.mail.SMTPServerProperties;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class EmailNotification
{
	/**
	 * Fixed at construction, so every send from this instance uses the same transport; when true,
	 * sendEmailNotification skips the sender account lookup.
	 */
	private final boolean sendViaHTTP = VendorProperties.sendEmailNotificationsViaHTTP();
	private final Logger logger = Logger.getLogger(getClass());
	public EmailNotification()
	{
		
	}
	/**
	 * Returns true only if every recipient was reached. Over HTTP each address gets its own
	 * request, and the loop stops at the first failure, so earlier recipients have already been
	 * sent the message. Over SMTP the log bytes are unused and failures surface as exceptions.
	 */
	public boolean sendEmail(List<InternetAddress> sendToAddresses, SMTPMailAccount from, String subject, String messageText, 
									IndelibleTreeLogFile logFile, long maxLogfileBytes, Level minLevel,
									PauserControlleeIF pauser)
		throws Exception
	{
		byte [] logFileBytes;
		// The log is attached only when ERROR passes the minimum level. With minLevel WARN, ERROR
		// >= WARN holds and the log is exported; with Level.OFF, as used for SMS, the export is
		// skipped and the array stays empty.
		if (logFile != null && Level.ERROR.isGreaterOrEqual(minLevel))
		{
			ByteArrayOutputStream logFileStream = new ByteArrayOutputStream(); 
			exportLogFileToStream(logFile, logFileStream, maxLogfileBytes, minLevel, pauser);
			logFileStream.close();
			logFileBytes = logFileStream.toByteArray();
		}
		else
			logFileBytes = new byte[0];
		if (sendViaHTTP)
		{
			for (InternetAddress curAddress:sendToAddresses)
			{
				boolean wasSent = sendEmailViaHTTP(curAddress, from, subject, messageText, logFileBytes);
				if (wasSent)
				{
					continue;
				}
				else
				{
					logger.error(new ErrorLogMessage(Internationalization.__("email to {0}, subject {1} failed"), curAddress, subject));
					return false;
				}
			}
			return true;
		}
		else
		{
			return sendEmailViaSMTP(sendToAddresses, from, subject, messageText);
		}
	}

	/**
	 * Posts key, to, subject and message as a form body in that order, since the map keeps
	 * insertion order. The URL-encoded log bytes follow the form with no separator, so they
	 * continue the value of the message field. Success depends only on the response body trimming
	 * to "ok"; any other body, including an empty one, gives false.
	 */
	public boolean sendEmailViaHTTP(InternetAddress to, SMTPMailAccount from,
			String subject, String messageText, byte[] logFileBytes) throws Exception 
	{
		
		URL url = new URL(VendorProperties.getHTTPEmailURL());
		logger.info(new InfoLogMessage("Sending email via http server {0}", url.toString()));
		Map<String,Object> params = new LinkedHashMap<String,Object>();
		params.put("key", "YOUR_API_KEY");
		params.put("to", to.getAddress());
		params.put("subject", subject);
		params.put("message", messageText);

		StringBuilder postData = new StringBuilder();
		for (Map.Entry<String,Object> param : params.entrySet()) {
		    if (postData.length() != 0) postData.append('&');
		    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		    postData.append('=');
		    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		byte[] encodedLogBytes = URLEncoder.encode(new String(logFileBytes), "UTF-8").getBytes("UTF-8");

		SSLExcludeCipherConnectionHelper helper = new SSLExcludeCipherConnectionHelper();
		HttpsURLConnection conn = helper.createHTTPSConnection(url);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The length covers the form body plus the URL-encoded log bytes written right after it,
		// so both writes must stay in step with this sum.
		conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length + encodedLogBytes.length));
		conn.setDoOutput(true);
		conn.getOutputStream().write(postDataBytes);
		conn.getOutputStream().write(encodedLogBytes);

		Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

		StringBuilder output = new StringBuilder();
		for (int c = in.read(); c != -1; c = in.read())
			output.append((char)c);
		return output.toString().trim().equals("ok");
	}
	/**
	 * Sends one message from the account's address with every address as a TO recipient, using the
	 * account's own server properties and authenticator. It returns true whenever it returns at
	 * all, because any failure is thrown.
	 */
	public boolean sendEmailViaSMTP(List<InternetAddress> sendToAddresses, SMTPMailAccount from,
			String subject, String messageText) throws AddressException, MessagingException 
	{
		SMTPServerProperties sendProperties = from.getSMTPServer();
		sendProperties.setMailDebug(true);
		Session session = Session.getInstance(sendProperties, sendProperties.getAuthenticator());
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from.getEmailAddress()));
		for (InternetAddress addAddress:sendToAddresses)
		{
			message.addRecipient(Message.RecipientType.TO, addAddress);
		}
		message.setSubject(subject);
		message.setText(messageText);
		Transport.send(message);
		return true;
	}
	/**
	 * WriterAppender that counts the characters it writes so the exported log can be cut off
	 * once it passes a size limit.
	 */
	class ByteCountingWriterAppender extends WriterAppender
	{
		/**
		 * Running total that is never reset, so each appender instance serves a single export.
		 */
		long bytesWritten = 0;
		
		@Override
		protected void subAppend(LoggingEvent event)
		{

			String messageString = this.layout.format(event);
			bytesWritten += messageString.length();
			qw.write(messageString);

			// PatternLayout leaves throwables to the appender, so stack trace lines are written
			// here and counted with one extra unit per line for the separator.
			if(layout.ignoresThrowable()) {
				String[] s = event.getThrowableStrRep();
				if (s != null)
				{
					int len = s.length;
					for(int i = 0; i < len; i++) {
						qw.write(s[i]);
						qw.write(Layout.LINE_SEP);
						bytesWritten += s[i].length() + 1;
					}
				}
			}

			if(immediateFlush) {
				qw.flush();
			}
		}
		public long getBytesWritten()
		{
			return bytesWritten;
		}
	}
	/**
	 * Replays every event of logFile into stream and stops after the first event that pushes the
	 * count past maxBytes. For example, with maxBytes 1000 and 400-character lines the count runs
	 * 400, 800, 1200, so three lines are kept and the truncation marker follows. The output can
	 * therefore overrun the limit by one event. A maxBytes of zero or less exports everything, and
	 * an abort seen before any event ends the export with AbortedException.
	 */
	void exportLogFileToStream(IndelibleTreeLogFile logFile, OutputStream stream, long maxBytes, Level minLevel, PauserControlleeIF aborter) throws AbortedException, IOException
	{
		ByteCountingWriterAppender verboseAppender = new ByteCountingWriterAppender();
		OutputStreamWriter outputWriter = new OutputStreamWriter(stream);
		verboseAppender.setWriter(outputWriter);
		verboseAppender.setLayout(new PatternLayout("%d %-5p [%t]: %m%n"));
        verboseAppender.setEncoding(VendorProperties.getLogFileEncoding());
		// Events below minLevel are dropped by the threshold and add nothing to the count.
		verboseAppender.setThreshold(minLevel);
		verboseAppender.activateOptions();
		// Replay every event of the log file through the appender
		LoggingRangeIterator iterator = logFile.getCompleteLoggingRange();
		boolean sizeLimited = false;
		while (iterator.hasNext())
		{
			aborter.checkPauseAndAbort();
			LoggingEvent curEvent = iterator.next();
			verboseAppender.doAppend(curEvent);
			if (maxBytes > 0 && verboseAppender.getBytesWritten() > maxBytes)
			{
				sizeLimited = true;
				break;
			}
		}
		if (sizeLimited)
			outputWriter.write(Internationalization.__("\n...log file truncated...\n"));
		verboseAppender.close();
	}
	/**
	 * Does nothing unless sendEmailNotifications is exactly "Y"; a missing value counts as "N". It
	 * needs at least one parsable recipient and, for SMTP, an account of sendingUser whose address
	 * equals the configured send-from address. Otherwise it logs to the passed logger, which
	 * shadows the field, and returns.
	 */
	public void sendEmailNotification(User sendingUser, String subject, String messageText,
			IndelibleTreeLogFile logFile,
			Properties properties, Logger logger, PauserControlleeIF pauser) 
					throws IOException, Exception {
		if (!properties.getProperty("com.qualatia.indelible.client.sendEmailNotifications", "N").equals("Y"))
		{
			return;
		}
		ArrayList<InternetAddress> sendToAddresses = getSendToAddresses(properties);

		if (sendToAddresses.size() < 1)
		{
			logger.error(new ErrorLogMessage("No recipient email addresses, cannot send start notification mail"));
			return;
		}

		SMTPMailAccount selectedAccount = null;

		// Over HTTP no sender account is needed, so selectedAccount stays null and is passed on as
		// is.
		if (!sendViaHTTP) {
			SMTPMailAccount sendFromList[] = SystemInfo.getSystemInfo().getMailAccountsForUser(sendingUser);                            

			String selectedSendFromAddress = properties.getProperty("com.qualatia.indelible.client.emailNotificationSendFromAddress");
			if (selectedSendFromAddress != null)
			{
				for (SMTPMailAccount checkAccount:sendFromList)
				{
					if (checkAccount.getEmailAddress().equals(selectedSendFromAddress))
					{
						selectedAccount = checkAccount;
						break;
					}
				}
			}
			if (selectedAccount == null)
			{
				logger.error(new ErrorLogMessage("No sender email address, cannot send start notification mail"));
				return;
			}
		}
		int maxLogSize = PreferencesModel.MaxLogSizeToSend.fromString(properties.getProperty("com.qualatia.indelible.client.emailNotificationMaxLogSize")).getValue();
		Level minLevel = PreferencesModel.EmailInfoToSend.fromString(properties.getProperty("com.qualatia.indelible.client.emailNotificationInfoToSend")).getLevel();
				
		sendEmail(sendToAddresses, selectedAccount, subject, messageText, logFile, maxLogSize, minLevel, pauser);
		InternetAddress smsAddress = getSMSAddress(properties);
		if (smsAddress != null)
		{
			ArrayList<InternetAddress> smsAddressList = new ArrayList<InternetAddress>();
			smsAddressList.add(smsAddress);
			// The SMS copy goes to a single address and uses a null log and Level.OFF, so it never
			// carries log text.
			sendEmail(smsAddressList, selectedAccount, subject, messageText, null, maxLogSize, Level.OFF, pauser);
		}
	}
	/**
	 * Returns null when no number is configured or the built address fails to parse. Every
	 * non-digit is stripped, so "(555) 123-4567" becomes 5551234567. The carrier then picks a
	 * fixed gateway domain, and a carrier outside the four handled cases throws RuntimeException.
	 */
	private InternetAddress getSMSAddress(Properties properties) throws AddressException {
		InternetAddress returnAddress = null;
		String smsNumber = properties.getProperty("com.qualatia.indelible.client.smsNotificationNumber");
		if (smsNumber != null)
		{
			smsNumber = smsNumber.trim();
			PreferencesModel.SMSCarrier smsCarrier = PreferencesModel.SMSCarrier.fromString(properties.getProperty("com.qualatia.indelible.client.smsNotificationCarrier"));
			// Strip everything out of the string that isn't a digit
			String numbersOnly = "";
			
			for (int curCharNum = 0; curCharNum < smsNumber.length(); curCharNum++)
			{
				char curChar = smsNumber.charAt(curCharNum);
				if (Character.isDigit(curChar))
				{
					numbersOnly += curChar;
				}
			}
			String emailAddrStr;
			switch (smsCarrier)
			{
			case ATT:
				emailAddrStr = numbersOnly+"@mms.att.net";
				break;
			case Sprint:
				emailAddrStr = numbersOnly+"@messaging.sprintpcs.com";
				break;
			case TMobile:
				emailAddrStr = numbersOnly+"@tmomail.net";
				break;
			case Verizon:
				emailAddrStr = numbersOnly+"@vtext.com";
				break;
			default:
				throw new RuntimeException("Unknown smsCarrier type "+smsCarrier);
			}
			try
			{
				returnAddress = new InternetAddress(emailAddrStr);
			}
			catch (AddressException e)
			{
				returnAddress = null;
			}
		}
		return returnAddress;
	}
	public ArrayList<InternetAddress> getSendToAddresses(Properties properties) {
		ArrayList<InternetAddress> sendToAddresses = new ArrayList<InternetAddress>();
		StringTokenizer tokenizer = new StringTokenizer(properties.getProperty("com.qualatia.indelible.client.emailNotificationSendToAddresses", ""), ",");
		while(tokenizer.hasMoreTokens())
		{
			String curSendToAddrStr = tokenizer.nextToken().trim();
			try
			{
				InternetAddress curAddress = new InternetAddress(curSendToAddrStr);
				sendToAddresses.add(curAddress);
			}
			catch (AddressException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not parse address "+curSendToAddrStr), e);
				continue;
			}
		}
		return sendToAddresses;
	}
}
