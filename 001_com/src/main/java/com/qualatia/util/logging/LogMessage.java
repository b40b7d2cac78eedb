package com.qualatia.util.logging;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A log entry kept as a MessageFormat pattern plus its arguments, so that receivers can read the
 * arguments back (subclasses index args) and the text is formatted only when shown. It is the
 * message object handed to log4j; toString() gives the formatted text that layouts print.
 * <p>
 * The pattern is looked up in LogMessageResources first. With a bundle name the pattern is a key
 * into that bundle; when neither has it the text is the key followed by the arguments.
 */
public abstract class LogMessage implements Serializable
{
	private static final long serialVersionUID = -2209315283497226631L;
	private static final Serializable[] kNoArgs = new Serializable[0];

	protected String format;
	protected String bundleName;
	protected Serializable[] args;
	protected long logMessageTime;

	public LogMessage(String format, Serializable... args)
	{
		this(null, format, args);
	}

	public LogMessage(String bundleName, String key, Serializable[] args)
	{
		this.bundleName = bundleName;
		this.format = key;
		this.args = args != null ? args : kNoArgs;
		logMessageTime = System.currentTimeMillis();
	}

	public String getFormat()
	{
		return format;
	}

	public Serializable[] getArgs()
	{
		return args;
	}

	/**
	 * Time the message was created, in milliseconds since the epoch.
	 */
	public long getLogMessageTime()
	{
		return logMessageTime;
	}

	public String getMessage()
	{
		String pattern = null;
		if (bundleName != null)
		{
			try
			{
				pattern = ResourceBundle.getBundle(bundleName).getString(format);
			}
			catch (MissingResourceException e)
			{
				pattern = LogMessageResources.getString(format);
			}
			if (pattern == null)
				return fallbackText();
		}
		else
		{
			pattern = LogMessageResources.localize(format);
		}
		if (pattern == null)
			return fallbackText();
		if (args.length == 0)
			return pattern;
		try
		{
			return new MessageFormat(pattern).format(args);
		}
		catch (IllegalArgumentException e)
		{
			return fallbackText();
		}
	}

	private String fallbackText()
	{
		if (args.length == 0)
			return String.valueOf(format);
		return format + " " + Arrays.toString(args);
	}

	@Override
	public String toString()
	{
		return getMessage();
	}
}
