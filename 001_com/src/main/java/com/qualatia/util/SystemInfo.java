package com.qualatia.util;

import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;
import com.qualatia.util.scripting.ScriptExecutor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Facts and services of the platform we run on. getSystemInfo() creates the subclass for os.name.
 */
public abstract class SystemInfo
{
	private static SystemInfo systemInfo;
	protected CheckCorrectDispatchThread dispatcher;

	public static synchronized SystemInfo getSystemInfo()
	{
		if (systemInfo == null)
		{
			String osName = System.getProperty("os.name");
			String className;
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
	public abstract ProcessorType getProcessorType();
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
		String [] parts = System.getProperty("os.version").split("[^0-9]+");
		if (partNum < parts.length && parts[partNum].length() > 0)
			return Integer.parseInt(parts[partNum]);
		return 0;
	}

	/**
	 * The user the program acts for (the one logged in to the UI).
	 */
	public abstract User getUser() throws UserNotFoundException;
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
	 * The user at the other end of the local socket of the current remote call.
	 */
	public abstract User getSocketAuthenticatedUser() throws UserNotFoundException;
	public abstract SystemSecurityManager getSecurityManager();

	public abstract File getGlobalPreferencesDirectory();
	public abstract File getUserPreferencesDirectory();
	public abstract File getPreferencesDirectoryForUser(User user);
	public abstract File getLogDirectory();
	public abstract File getUserLogDirectory();
	public abstract File getCacheDirectory();
	public abstract File getTemporaryDirectory();
	/**
	 * Where local sockets and other run-time files go.
	 */
	public abstract File getRunDirectory();
	public abstract ClientFile getUsersDirectory() throws IOException;

	public abstract VolumeManager getVolumeManager();

	public ClientFile getClientFileForPath(String path) throws IOException
	{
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
	public abstract PowerManager getPowerManager() throws FeatureNotSupportedException;
	public abstract FSEventsProcessor getFSEventsProcessor() throws FeatureNotSupportedException;
	public abstract ScriptExecutor getScriptExecutor();
	public abstract EthernetID getEthernetID();
	public abstract SMTPMailAccount[] getMailAccountsForUser(User user) throws IOException;
	public abstract void openUrl(URL url);
}
