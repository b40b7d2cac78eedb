/*
 * Gives the rest of the program platform facts and services. getSystemInfo picks a concrete
 * subclass from os.name, creates it once by reflection and caches it, and callers then ask that
 * instance for users, directories, volumes, power management and other services. The shared
 * defaults here read JVM properties (architecture, OS version, temporary directory), run external
 * commands, resolve paths to ClientFiles through the VolumeManager, and find the peer user of a
 * local AF_UNIX socket. Subclasses supply the abstract members; the dispatcher and the power
 * manager are state of each instance.
 */
package com.qualatia.util;

import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;
import com.qualatia.util.scripting.ScriptExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketCredentials;

/**
 * Facts and services of the platform we run on. getSystemInfo() creates the subclass for os.name.
 */
public abstract class SystemInfo
{
	/**
	 * The single instance, created lazily under the class lock in getSystemInfo.
	 */
	private static SystemInfo systemInfo;
	protected CheckCorrectDispatchThread dispatcher;
	protected Logger logger = Logger.getLogger(getClass());
	private PowerManager powerManager;

	public static synchronized SystemInfo getSystemInfo()
	{
		if (systemInfo == null)
		{
			String osName = System.getProperty("os.name");
			String className;
			// Only the prefix is matched, so for example "Windows 10" still selects the Windows
			// class. An unmatched name throws InternalError rather than returning null.
			if (osName.startsWith("Linux"))
				className = "com.qualatia.util.linux.LinuxSystemInfo";
			else if (osName.startsWith("Mac OS X"))
				className = "com.qualatia.util.macos.macosx.MacOSXSystemInfo";
			else if (osName.startsWith("Windows"))
				className = "com.qualatia.util.windows.WindowsSystemInfo";
			else
				throw new InternalError("System type "+osName+" is unknown");
			try
			{
				// The subclass needs a public no-argument constructor. Any failure is logged and
				// turned into InternalError, and systemInfo stays null, so a later call tries
				// again.
				systemInfo = (SystemInfo)Class.forName(className).getConstructor().newInstance();
			}
			catch (Exception e)
			{
				Logger.getLogger(SystemInfo.class).error(new ErrorLogMessage("Caught exception creating SystemInfo"), e);
				throw new InternalError("Caught exception creating SystemInfo");
			}
		}
		return systemInfo;
	}

	public static boolean is32BitVM()
	{
		return "32".equals(System.getProperty("sun.arch.data.model"));
	}

	/**
	 * The thread the UI wants events on.
	 */
	public void setDispatcher(CheckCorrectDispatchThread inDispatcher)
	{
		dispatcher = inDispatcher;
	}

	public abstract OSType getOSType();

	public ProcessorType getProcessorType()
	{
		return ProcessorType.getProcessorType(System.getProperty("os.arch"));
	}

	public abstract String getSystemName();

	public int getOsMajorVersion()
	{
		return getOsVersionPart(0);
	}

	public int getOsMinorVersion()
	{
		return getOsVersionPart(1);
	}

	private int getOsVersionPart(int partNum)
	{
		// Splits on runs of non-digits, so "5.15.0-91-generic" gives 5 and 15. A leading non-digit
		// leaves an empty first part, which counts as 0, as does a missing part.
		String [] parts = System.getProperty("os.version").split("[^0-9]+");
		if (partNum < parts.length && parts[partNum].length() > 0)
			return Integer.parseInt(parts[partNum]);
		return 0;
	}

	/**
	 * The user the program acts for (the one logged in to the UI).
	 */
	public User getUser() throws UserNotFoundException
	{
		// Looked up by this JVM's user.name property.
		return getUserInfoForName(System.getProperty("user.name"));
	}

	/**
	 * The user this process runs as.
	 */
	public abstract User getExecutingUser() throws UserNotFoundException;
	public abstract User getAdminUser();
	public abstract boolean isAdminUser(User checkUser);
	public abstract User getUserInfoForName(String userName) throws UserNotFoundException;
	public abstract User getUserInfoForUID(int uid) throws UserNotFoundException;
	public abstract User[] getActiveGUIUsers();

	/**
	 * The lines a command writes to its standard output; none if it cannot be run.
	 */
	protected List<String> runCommand(String... command)
	{
		ArrayList<String> lines = new ArrayList<String>();
		try
		{
			// Only standard output is read, decoded as UTF-8 and read to the end before waitFor.
			// The exit code is not checked, and lines gathered before an IOException are still
			// returned.
			Process process = new ProcessBuilder(command).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			process.waitFor();
		}
		catch (IOException e)
		{
			logger.debug("Could not run "+command[0]+": "+e);
		}
		catch (InterruptedException e)
		{
			// Keeps the interrupt status for the caller; the lines already read are still
			// returned.
			Thread.currentThread().interrupt();
		}
		return lines;
	}

	/**
	 * The user at the other end of the local socket of the current remote call (the peer of its
	 * AF_UNIX socket); outside such a call, the user of this process.
	 */
	public User getSocketAuthenticatedUser() throws UserNotFoundException
	{
		AFUNIXSocketCredentials credentials = AFUNIXSocketCredentials.remotePeerCredentials();
		// A null result or a negative uid is taken as no peer, so the process's own user is used.
		if (credentials == null || credentials.getUid() < 0)
			return getExecutingUser();
		return getUserInfoForUID((int)credentials.getUid());
	}

	public abstract SystemSecurityManager getSecurityManager();

	public abstract File getGlobalPreferencesDirectory();
	public abstract File getUserPreferencesDirectory();
	public abstract File getPreferencesDirectoryForUser(User user);
	public abstract File getLogDirectory();
	public abstract File getUserLogDirectory();
	public abstract File getCacheDirectory();

	public File getTemporaryDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Where local sockets and other run-time files go.
	 */
	public abstract File getRunDirectory();
	public abstract ClientFile getUsersDirectory() throws IOException;

	public abstract VolumeManager getVolumeManager();

	public ClientFile getClientFileForPath(String path) throws IOException
	{
		// Throws when no mounted volume contains the path. The full path is passed as both base
		// and file path.
		Volume pathVolume = getVolumeManager().getVolumeForPath(path);
		if (pathVolume == null)
			throw new IOException("No volume for "+path);
		return pathVolume.getClientFile(path, path);
	}

	public ClientFile getClientFileForPath(FilePath path) throws IOException
	{
		return getClientFileForPath(path.getPath());
	}

	public ClientFile getClientFileForFile(File file) throws IOException
	{
		return getClientFileForPath(file.getAbsolutePath());
	}

	public abstract FileCopy getFileCopy();
	public abstract Class<?> getMetaDataParserClass();
	public abstract Class<?> getMetaDataSerializerClass();
	public abstract ClientFileMetaDataCompareAttr[] getCompareAllAttrsBitMask();

	public synchronized PowerManager getPowerManager() throws FeatureNotSupportedException
	{
		// Created on first use and kept for this SystemInfo; the no-argument PowerManager uses the
		// RTC wake alarm path.
		if (powerManager == null)
			powerManager = new PowerManager();
		return powerManager;
	}

	public abstract FSEventsProcessor getFSEventsProcessor() throws FeatureNotSupportedException;

	public ScriptExecutor getScriptExecutor()
	{
		// A new executor is returned on each call; nothing is cached.
		return new ScriptExecutor();
	}

	/**
	 * The hardware address of the first network interface that is up and not a loopback; null
	 * without one.
	 */
	public EthernetID getEthernetID()
	{
		try
		{
			for (NetworkInterface curInterface:Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte [] address = curInterface.getHardwareAddress();
				// Interfaces are taken in the order the JVM lists them. An interface that is down,
				// is a loopback, or has no 6-byte hardware address is skipped.
				if (!curInterface.isLoopback() && curInterface.isUp() && address != null && address.length == 6)
					return new EthernetID(address);
			}
		}
		catch (SocketException e)
		{
			// A SocketException ends the search, and the method returns null.
			logger.error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

	public abstract SMTPMailAccount[] getMailAccountsForUser(User user) throws IOException;
	public abstract void openUrl(URL url);
}
