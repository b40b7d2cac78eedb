/*
 * Supplies the Linux answers to SystemInfo. Accounts are read line by line from the
 * colon-separated /etc/passwd and /etc/group through readDatabase, and getent and loginctl are run
 * for what those files do not hold. Paths are fixed system directories, or XDG variables with
 * home-relative fallbacks. The volume and security managers are created with the object and
 * shared, while the file-events processor is created on first request under the object's lock.
 * Mail accounts come from the user's msmtp configuration.
 */
package com.qualatia.util.linux;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.FileCopy;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.SystemSecurityManager;
import com.qualatia.util.User;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.fsevents.LinuxFSEventsProcessor;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;
import com.qualatia.util.mail.SMTPServerProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Linux: users and groups from /etc/passwd and /etc/group (getent for accounts kept elsewhere),
 * volumes from /proc/self/mounts, system directories under /var, per-user ones per XDG.
 */
public class LinuxSystemInfo extends SystemInfo
{
	public static final String kPasswdFile = "/etc/passwd";
	public static final String kGroupFile = "/etc/group";
	/** Members of these groups may administer the system. */
	public static final List<String> kAdminGroups = Arrays.asList("sudo", "wheel", "admin");
	private LinuxVolumeManager volumeManager = new LinuxVolumeManager();
	private LinuxSecurityManager securityManager = new LinuxSecurityManager();
	private FSEventsProcessor fsEventsProcessor;

	@Override
	public OSType getOSType()
	{
		return OSType.kLinux;
	}

	@Override
	public String getSystemName()
	{
		try
		{
			// The kernel's hostname file ends with a newline, which trim removes; any read failure
			// falls back to localhost.
			return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim();
		}
		catch (IOException e)
		{
			return "localhost";
		}
	}

	/**
	 * The entries of a colon-separated system database such as /etc/passwd, each split into its
	 * fields; comments and blank lines are left out.
	 */
	static List<String[]> readDatabase(String path)
	{
		ArrayList<String[]> entries = new ArrayList<String[]>();
		try
		{
			for (String curLine:Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8))
			{
				// The limit -1 keeps trailing empty fields, so an entry such as root:x:0:0::/root:
				// still yields seven fields and the field indexes stay fixed; a file that cannot
				// be read gives an empty list after logging.
				if (curLine.length() > 0 && !curLine.startsWith("#"))
					entries.add(curLine.split(":", -1));
			}
		}
		catch (IOException e)
		{
			Logger.getLogger(LinuxSystemInfo.class).error(new ErrorLogMessage("Could not read {0}", path), e);
		}
		return entries;
	}

	/**
	 * Every user in /etc/passwd.
	 */
	public List<LinuxUser> getUsers()
	{
		ArrayList<LinuxUser> users = new ArrayList<LinuxUser>();
		for (String[] curEntry:readDatabase(kPasswdFile))
		{
			LinuxUser curUser = LinuxUser.fromPasswdEntry(curEntry);
			if (curUser != null)
				users.add(curUser);
		}
		return users;
	}

	/**
	 * Looks the user up in /etc/passwd by name (field 0) or UID (field 2), then through NSS with
	 * getent for accounts kept elsewhere (LDAP and the like).
	 */
	private LinuxUser findUser(String key, int field) throws UserNotFoundException
	{
		for (String[] curEntry:readDatabase(kPasswdFile))
		{
			// The length check passes over short lines, and the first matching entry that
			// LinuxUser accepts is returned, so a later entry with the same key is never seen.
			if (curEntry.length > field && curEntry[field].equals(key))
			{
				LinuxUser foundUser = LinuxUser.fromPasswdEntry(curEntry);
				if (foundUser != null)
					return foundUser;
			}
		}
		// When no line of the file yields a user, getent asks NSS instead; only its first output
		// line is used, split by the same rules as a passwd line.
		List<String> getentLines = runCommand("getent", "passwd", key);
		LinuxUser foundUser = getentLines.isEmpty() ? null : LinuxUser.fromPasswdEntry(getentLines.get(0).split(":", -1));
		if (foundUser != null)
			return foundUser;
		throw new UserNotFoundException("No user "+key);
	}

	@Override
	public User getUserInfoForName(String userName) throws UserNotFoundException
	{
		return findUser(userName, 0);
	}

	@Override
	public User getUserInfoForUID(int uid) throws UserNotFoundException
	{
		return findUser(Integer.toString(uid), 2);
	}

	/**
	 * The real UID of this process, from /proc/self/status.
	 */
	@Override
	public User getExecutingUser() throws UserNotFoundException
	{
		try
		{
			for (String curLine:Files.readAllLines(Paths.get("/proc/self/status"), StandardCharsets.UTF_8))
			{
				// The Uid line lists the real, effective, saved and file-system UIDs separated by
				// whitespace, and the first, the real UID, is taken; an unreadable file or one
				// without that line falls through to getUser().
				if (curLine.startsWith("Uid:"))
					return getUserInfoForUID(Integer.parseInt(curLine.substring(4).trim().split("\\s+")[0]));
			}
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not read /proc/self/status"), e);
		}
		return getUser();
	}

	@Override
	public User getAdminUser()
	{
		try
		{
			return getUserInfoForUID(0);
		}
		catch (UserNotFoundException e)
		{
			// Without a passwd entry for UID 0, a root user with GID 0 and home /root is built, so
			// callers still get an admin.
			return new LinuxUser("root", 0, 0, "root", "/root");
		}
	}

	/**
	 * root, and members of the sudo, wheel or admin groups (listed in /etc/group or by primary
	 * group).
	 */
	@Override
	public boolean isAdminUser(User checkUser)
	{
		if (!(checkUser instanceof LinuxUser))
			return false;
		LinuxUser checkLinuxUser = (LinuxUser)checkUser;
		if (checkLinuxUser.getUID() == 0)
			return true;
		for (String[] curGroup:readDatabase(kGroupFile))
		{
			// Entries with fewer than four fields cannot list members; a user qualifies when the
			// group's GID (field 2) matches their primary GID or when their name is in the
			// comma-separated member list (field 3).
			if (curGroup.length < 4 || !kAdminGroups.contains(curGroup[0]))
				continue;
			if (curGroup[2].equals(Integer.toString(checkLinuxUser.getGID())) ||
					Arrays.asList(curGroup[3].split(",")).contains(checkUser.getUserName()))
				return true;
		}
		return false;
	}

	/**
	 * The users of active graphical (X11/Wayland) sessions, from systemd-logind.
	 */
	@Override
	public User[] getActiveGUIUsers()
	{
		LinkedHashSet<User> guiUsers = new LinkedHashSet<User>();
		for (String curSession:runCommand("loginctl", "list-sessions", "--no-legend"))
		{
			// loginctl prints one session per line with the session ID first; a blank line gives
			// an empty first field and is skipped.
			String [] sessionFields = curSession.trim().split("\\s+");
			if (sessionFields.length == 0 || sessionFields[0].length() == 0)
				continue;
			List<String> properties = runCommand("loginctl", "show-session", sessionFields[0], "-p", "Type", "-p", "Active", "-p", "User");
			// Properties come back as Name=value lines, so exact matches select only active x11 or
			// wayland sessions; a user with several such sessions is kept once, as the
			// LinkedHashSet drops repeats by User.equals and keeps the order first seen.
			if (properties.contains("Active=yes") && (properties.contains("Type=x11") || properties.contains("Type=wayland")))
			{
				for (String curProperty:properties)
				{
					try
					{
						if (curProperty.startsWith("User="))
							guiUsers.add(getUserInfoForUID(Integer.parseInt(curProperty.substring(5))));
					}
					catch (UserNotFoundException e)
					{
						logger.error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		}
		return guiUsers.toArray(new User[guiUsers.size()]);
	}

	@Override
	public SystemSecurityManager getSecurityManager()
	{
		return securityManager;
	}

	private static File getXDGDirectory(String variable, String homeRelative)
	{
		String xdgDir = System.getenv(variable);
		// An unset or relative value is ignored, as XDG paths must be absolute, and the directory
		// is placed under user.home of this JVM instead.
		if (xdgDir != null && xdgDir.startsWith("/"))
			return new File(xdgDir);
		return new File(System.getProperty("user.home"), homeRelative);
	}

	@Override
	public File getGlobalPreferencesDirectory()
	{
		return new File("/var/lib");
	}

	@Override
	public File getUserPreferencesDirectory()
	{
		return getXDGDirectory("XDG_CONFIG_HOME", ".config");
	}

	@Override
	public File getPreferencesDirectoryForUser(User user)
	{
		// Unlike getUserPreferencesDirectory, this ignores XDG_CONFIG_HOME, since the environment
		// it would read belongs to this process and not to user.
		return new File(user.getHomeDirectory(), ".config");
	}

	@Override
	public File getLogDirectory()
	{
		return new File("/var/log");
	}

	@Override
	public File getUserLogDirectory()
	{
		return getXDGDirectory("XDG_STATE_HOME", ".local/state");
	}

	@Override
	public File getCacheDirectory()
	{
		return new File("/var/cache");
	}

	/**
	 * /run, where the daemon (as root) keeps its sockets and every user's client looks for them; the temporary
	 * directory where there is no /run.
	 */
	@Override
	public File getRunDirectory()
	{
		File runDir = new File("/run");
		if (runDir.isDirectory())
			return runDir;
		return getTemporaryDirectory();
	}

	@Override
	public ClientFile getUsersDirectory() throws IOException
	{
		return getClientFileForPath("/home");
	}

	@Override
	public VolumeManager getVolumeManager()
	{
		return volumeManager;
	}

	@Override
	public FileCopy getFileCopy()
	{
		return new FileCopy();
	}

	@Override
	public Class<?> getMetaDataParserClass()
	{
		return LinuxClientFileMetaData.xmlParserClass;
	}

	@Override
	public Class<?> getMetaDataSerializerClass()
	{
		return LinuxClientFileMetaData.xmlSerializerClass;
	}

	@Override
	public ClientFileMetaDataCompareAttr[] getCompareAllAttrsBitMask()
	{
		return LinuxClientFileMetaData.kCompareAllAttrs;
	}

	@Override
	public synchronized FSEventsProcessor getFSEventsProcessor()
	{
		if (fsEventsProcessor == null)
			fsEventsProcessor = new LinuxFSEventsProcessor();
		return fsEventsProcessor;
	}

	/**
	 * The accounts of the user's msmtp configuration (~/.msmtprc, else ~/.config/msmtp/config)
	 * that have a from address and a host: each starts from the "defaults" before it and the
	 * accounts it names after a colon; port 25 unless set, login with "auth" on, STARTTLS with
	 * "tls" on. None when the user has no such file.
	 */
	@Override
	public SMTPMailAccount[] getMailAccountsForUser(User user) throws IOException
	{
		File configFile = new File(user.getHomeDirectory(), ".msmtprc");
		// ~/.msmtprc is tried first and the XDG config path only when it is absent; if neither
		// exists the loop sees no lines and no accounts result.
		if (!configFile.exists())
			configFile = new File(getPreferencesDirectoryForUser(user), "msmtp/config");
		// curAccount is the Properties that plain key lines go into: defaults until an account
		// line, then that account; a later defaults line targets defaults again without changing
		// accounts already copied from it.
		Properties defaults = new Properties(), curAccount = defaults;
		LinkedHashMap<String, Properties> accounts = new LinkedHashMap<String, Properties>();
		for (String curLine:configFile.exists() ? Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>())
		{
			String [] keyValue = curLine.trim().split("\\s+", 2);
			// One leading and one trailing quote are stripped, e.g. "pa ss" becomes pa ss, and a
			// key standing alone gets the empty value.
			String value = keyValue.length > 1 ? keyValue[1].replaceAll("^\"|\"$", "") : "";
			if (keyValue[0].length() == 0 || keyValue[0].startsWith("#"))
				continue;
			if (keyValue[0].equals("defaults"))
				curAccount = defaults;
			else if (keyValue[0].equals("account"))
			{
				// For "account work : base, other" the name is work and the parents are base and
				// other; the account copies defaults as they stand now, then each parent already
				// defined, so later values win and a parent defined further down the file is
				// skipped.
				String [] nameAndParents = value.split(":", 2);
				curAccount = new Properties();
				curAccount.putAll(defaults);
				for (String curParent:nameAndParents.length > 1 ? nameAndParents[1].split(",") : new String[0])
				{
					if (accounts.containsKey(curParent.trim()))
						curAccount.putAll(accounts.get(curParent.trim()));
				}
				accounts.put(nameAndParents[0].trim(), curAccount);
			}
			else
				curAccount.setProperty(keyValue[0], value);
		}
		// A set, as "account default : other" repeats its parent
		LinkedHashSet<SMTPMailAccount> mailAccounts = new LinkedHashSet<SMTPMailAccount>();
		for (Properties checkAccount:accounts.values())
		{
			// Accounts lacking either from or host are dropped; the port falls back to 25, and a
			// non-numeric port throws NumberFormatException out of this method.
			if (checkAccount.getProperty("from") == null || checkAccount.getProperty("host") == null)
				continue;
			// Any auth or tls value other than off counts as on, e.g. auth plain enables login
			// with the user property; the password is passed whether or not login is on.
			boolean login = !checkAccount.getProperty("auth", "off").equals("off");
			mailAccounts.add(new SMTPMailAccount(checkAccount.getProperty("from"), new SMTPServerProperties(checkAccount.getProperty("host"),
					Integer.parseInt(checkAccount.getProperty("port", "25")), login ? checkAccount.getProperty("user") : null,
					checkAccount.getProperty("password"), !checkAccount.getProperty("tls", "off").equals("off"))));
		}
		return mailAccounts.toArray(new SMTPMailAccount[mailAccounts.size()]);
	}

	@Override
	public void openUrl(URL url)
	{
		try
		{
			// The process is started without waiting for it, and only a failure to launch xdg-open
			// is logged.
			new ProcessBuilder("xdg-open", url.toString()).start();
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not open {0}", url.toString()), e);
		}
	}
}
