/*
 * Mac OS X implementation of SystemInfo. User lookups call libc getpwnam/getpwuid through JNA and
 * decode the returned struct passwd at fixed offsets into LinuxUser objects, and the nested
 * security manager switches the calling thread's identity with pthread_setugid_np. Other facts
 * come from command-line tools (scutil, id, open), the I/O Registry, the owner of /dev/console and
 * the network interfaces, while most directories are fixed Library paths. The volume manager and
 * security manager exist per instance; the FSEvents processor is created once on demand and then
 * reused.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.EthernetID;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.SystemSecurityManager;
import com.qualatia.util.User;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.linux.LinuxUser;
import com.qualatia.util.macos.macosx.fsevents.leopard.MacOSXLeopardFSEventsProcessor;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.MacOSClientFileMetaDataCompareAttr;
import com.qualatia.util.mail.SMTPMailAccount;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Mac OS X. Accounts come from the directory services through getpwnam/getpwuid and are held as
 * Unix (passwd) users; the calling thread takes on a user's identity with pthread_setugid_np.
 */
public class MacOSXSystemInfo extends SystemInfo
{
	/**
	 * KAUTH_UID_NONE / KAUTH_GID_NONE: back to the process's own identity.
	 */
	private static final int kAuthIDNone = -101;
	private MacOSXVolumeManager volumeManager = new MacOSXVolumeManager();
	/**
	 * Created on the first getFSEventsProcessor call and reused afterwards; that method's
	 * synchronization guards it.
	 */
	private FSEventsProcessor fsEventsProcessor;

	interface LibC extends Library
	{
		Pointer getpwnam(String name);
		Pointer getpwuid(int uid);
		int getuid();
		int pthread_setugid_np(int uid, int gid);
	}

	private static LibC libc;

	/**
	 * Loads libc through JNA once; synchronized so concurrent first callers end up sharing one
	 * proxy.
	 */
	private static synchronized LibC getLibC()
	{
		if (libc == null)
			libc = Native.load("c", LibC.class);
		return libc;
	}

	private class MacOSXSecurityManager extends SystemSecurityManager
	{
		@Override
		protected void switchTo(User user)
		{
			// Returns the thread to the process identity first, so the next call starts from there
			// rather than from a previously assumed user.
			getLibC().pthread_setugid_np(kAuthIDNone, kAuthIDNone);
			// A user that is not a LinuxUser leaves the thread at the process identity; a failing
			// switch is only logged at debug level and leaves it there too.
			if (user instanceof LinuxUser && getLibC().pthread_setugid_np(((LinuxUser)user).getUID(), ((LinuxUser)user).getGID()) != 0)
				logger.debug("Cannot act as "+user.getUserName());
		}

		@Override
		protected void switchToAdmin()
		{
			getLibC().pthread_setugid_np(kAuthIDNone, kAuthIDNone);
			// uid and gid 0 make the thread act as root.
			getLibC().pthread_setugid_np(0, 0);
		}
	}

	private MacOSXSecurityManager securityManager = new MacOSXSecurityManager();

	@Override
	public OSType getOSType()
	{
		return OSType.kMacOSX;
	}

	@Override
	public String getSystemName()
	{
		// The first output line of scutil is the computer name; an empty result falls back to
		// "localhost".
		List<String> name = runCommand("/usr/sbin/scutil", "--get", "ComputerName");
		return name.isEmpty() ? "localhost" : name.get(0);
	}

	/**
	 * The platform's UUID, as the root of the I/O Registry keeps it.
	 */
	public String getHostUUID()
	{
		// The root entry of the IOService plane; if it cannot be found the method returns null.
		IORegistryEntry platformEntry = IORegistry.getIORegistry().lookupByIORegPath("IOService:/");
		return platformEntry != null ? platformEntry.getProperty("IOPlatformUUID") : null;
	}

	/**
	 * A helper program: in the directory the property com.qualatia.util.macos.helperDir names, or
	 * else in Contents/MacOS of the application bundle holding this code.
	 */
	public FilePath getHelperPath(String helperName)
	{
		String helperDir = System.getProperty("com.qualatia.util.macos.helperDir");
		if (helperDir == null)
		{
			File codeDir;
			try
			{
				// The location of the jar or class directory holding this class; any failure, such
				// as a missing code source, falls back to the current directory.
				codeDir = new File(MacOSXSystemInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			}
			catch (Exception e)
			{
				codeDir = new File(".");
			}
			// Default when no Contents ancestor exists: the parent of the code location. Example:
			// /App.app/Contents/Java/x.jar walks up to Contents and gives /App.app/Contents/MacOS.
			helperDir = codeDir.getParent();
			for (File curDir = codeDir; curDir != null; curDir = curDir.getParentFile())
			{
				if (curDir.getName().equals("Contents"))
				{
					helperDir = new File(curDir, "MacOS").getPath();
					break;
				}
			}
		}
		return FilePath.getFilePath(new File(helperDir, helperName).getAbsolutePath());
	}

	/**
	 * A struct passwd (64-bit): pw_name, pw_passwd, pw_uid, pw_gid, pw_change, pw_class, pw_gecos,
	 * pw_dir.
	 */
	private static LinuxUser userFromPasswd(Pointer passwd, String key) throws UserNotFoundException
	{
		// A null pointer from getpwnam or getpwuid means no such account.
		if (passwd == null)
			throw new UserNotFoundException("No user "+key);
		// 64-bit offsets: pw_name 0, pw_passwd 8, pw_uid 16, pw_gid 20, pw_change 24, pw_class 32,
		// pw_gecos 40, pw_dir 48. The full name is the first comma-separated gecos field, or the
		// login name when gecos is null or empty.
		String gecos = passwd.getPointer(40) != null ? passwd.getPointer(40).getString(0, "UTF-8") : "";
		String userName = passwd.getPointer(0).getString(0, "UTF-8");
		return new LinuxUser(userName, passwd.getInt(16), passwd.getInt(20),
				gecos.length() > 0 ? gecos.split(",")[0] : userName, passwd.getPointer(48).getString(0, "UTF-8"));
	}

	@Override
	public synchronized User getUserInfoForName(String userName) throws UserNotFoundException
	{
		// getpwnam returns a static buffer that the next lookup overwrites, so decoding must
		// finish before another lookup starts on this instance.
		return userFromPasswd(getLibC().getpwnam(userName), userName);
	}

	@Override
	public synchronized User getUserInfoForUID(int uid) throws UserNotFoundException
	{
		return userFromPasswd(getLibC().getpwuid(uid), Integer.toString(uid));
	}

	@Override
	public User getExecutingUser() throws UserNotFoundException
	{
		// getuid gives the real uid of the process.
		return getUserInfoForUID(getLibC().getuid());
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
			// Used when the directory services have no entry for uid 0.
			return new LinuxUser("root", 0, 0, "System Administrator", "/var/root");
		}
	}

	/**
	 * root, and members of the admin group.
	 */
	@Override
	public boolean isAdminUser(User checkUser)
	{
		if (checkUser instanceof LinuxUser && ((LinuxUser)checkUser).getUID() == 0)
			return true;
		// id -Gn prints the group names space-separated on one line; the user is an admin only if
		// "admin" is among them, and an empty result means not an admin.
		List<String> groups = runCommand("/usr/bin/id", "-Gn", checkUser.getUserName());
		return !groups.isEmpty() && java.util.Arrays.asList(groups.get(0).split(" ")).contains("admin");
	}

	/**
	 * The user logged in at the console (who owns /dev/console), if any.
	 */
	@Override
	public User[] getActiveGUIUsers()
	{
		try
		{
			// The owner of /dev/console is the console user; root owning it means nobody is logged
			// in at the GUI, which gives an empty array.
			String consoleUser = Files.getOwner(Paths.get("/dev/console")).getName();
			if (!consoleUser.equals("root"))
				return new User[]{getUserInfoForName(consoleUser)};
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception"), e);
		}
		catch (UserNotFoundException e)
		{
			logger.error(new ErrorLogMessage("Caught exception"), e);
		}
		return new User[0];
	}

	@Override
	public SystemSecurityManager getSecurityManager()
	{
		return securityManager;
	}

	@Override
	public File getGlobalPreferencesDirectory()
	{
		return new File("/Library/Preferences");
	}

	@Override
	public File getUserPreferencesDirectory()
	{
		return new File(System.getProperty("user.home"), "Library/Preferences");
	}

	@Override
	public File getPreferencesDirectoryForUser(User user)
	{
		return new File(user.getHomeDirectory(), "Library/Preferences");
	}

	@Override
	public File getLogDirectory()
	{
		return new File("/Library/Logs");
	}

	@Override
	public File getUserLogDirectory()
	{
		return new File(System.getProperty("user.home"), "Library/Logs");
	}

	@Override
	public File getCacheDirectory()
	{
		return new File("/Library/Caches");
	}

	@Override
	public File getRunDirectory()
	{
		File runDir = new File("/var/run");
		// Falls back to the temporary directory when /var/run is not a writable directory, for
		// instance when not running as root.
		if (runDir.isDirectory() && runDir.canWrite())
			return runDir;
		return getTemporaryDirectory();
	}

	@Override
	public ClientFile getUsersDirectory() throws IOException
	{
		return getClientFileForPath("/Users");
	}

	@Override
	public VolumeManager getVolumeManager()
	{
		return volumeManager;
	}

	@Override
	public FileCopy getFileCopy()
	{
		return new MacOSXFileCopy();
	}

	@Override
	public Class<?> getMetaDataParserClass()
	{
		return MacOSXFileMetaDataParseHandler.class;
	}

	@Override
	public Class<?> getMetaDataSerializerClass()
	{
		return MacOSXFileMetaDataSerializeHandler.class;
	}

	@Override
	public ClientFileMetaDataCompareAttr[] getCompareAllAttrsBitMask()
	{
		return new ClientFileMetaDataCompareAttr[]{MacOSClientFileMetaDataCompareAttr.kAll};
	}

	/**
	 * FSEvents streams came with Mac OS X 10.5.
	 */
	@Override
	public synchronized FSEventsProcessor getFSEventsProcessor() throws FeatureNotSupportedException
	{
		if (fsEventsProcessor == null)
		{
			// Only 10.x with a minor version below 5 is refused; any other version gets the
			// FSEvents-stream processor.
			if (getOsMajorVersion() == 10 && getOsMinorVersion() < 5)
				throw new FeatureNotSupportedException("FSEvents needs Mac OS X 10.5");
			fsEventsProcessor = new MacOSXLeopardFSEventsProcessor();
		}
		return fsEventsProcessor;
	}

	/**
	 * The hardware address of en0, or else of the first interface that is up and not a loopback.
	 */
	@Override
	public EthernetID getEthernetID()
	{
		try
		{
			NetworkInterface en0 = NetworkInterface.getByName("en0");
			// en0 is used only when it reports a six-byte hardware address; otherwise the
			// superclass picks.
			if (en0 != null && en0.getHardwareAddress() != null && en0.getHardwareAddress().length == 6)
				return new EthernetID(en0.getHardwareAddress());
		}
		catch (SocketException e)
		{
			logger.error(new ErrorLogMessage("Caught exception"), e);
			// A socket error returns null without trying the superclass.
			return null;
		}
		return super.getEthernetID();
	}

	@Override
	public SMTPMailAccount[] getMailAccountsForUser(User user)
	{
		return new SMTPMailAccount[0];
	}

	@Override
	public void openUrl(URL url)
	{
		try
		{
			// open hands the URL to its default handler; the process is started but not waited
			// for.
			new ProcessBuilder("/usr/bin/open", url.toString()).start();
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not open {0}", url.toString()), e);
		}
	}
}
