/*
 * Holds the client's preferences as a working Properties copy fetched from an ExecutorControl, and
 * exposes typed getters and setters over its string keys. Flags are stored as "Y"/"N" and each
 * getter applies its own default when a key is absent, while the enum settings are stored by
 * constant name and parsed back case-insensitively. Edits only change the working copy until
 * commitProperties pushes the whole set back to the executor and reloads
 * IndelibleClientPreferences. setExecutorControl must be called before initProperties,
 * commitProperties or sendTestMail, since all three dereference the executor.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PreferencesModel extends IndelibleChangeModel
{
	/**
	 * Each constant pairs a fixed index with a log4j Level. The setter persists name(), so
	 * renaming a constant makes previously stored values fall back to kSummaryOnly.
	 */
	public enum EmailInfoToSend
	{
		kSummaryOnly(0, Level.OFF),
		kAlertsOnly(1, Level.ERROR),
		kAlertsAndWarnings(2, Level.WARN),
		kVerbose(3, Level.INFO),
		kDebug(4, Level.DEBUG);
		
		private final int index;
		private final Level level;
		
		private EmailInfoToSend(int index, Level level)
		{
			this.index = index;
			this.level = level;
		}
		/**
		 * Compares lower-cased names, so "KVERBOSE" or "kverbose" both give kVerbose. Null or
		 * unknown text gives kSummaryOnly rather than an exception.
		 */
		public static EmailInfoToSend fromString(String value)
		{
			if (value != null)
			{
				for (EmailInfoToSend checkCondition:values())
				{
					if (checkCondition.name().toLowerCase().equals(value.toLowerCase()))
						return checkCondition;
				}
			}
			return kSummaryOnly;
		}
		
		/**
		 * Linear scan over the index values 0-4. Any other index, for example 7, yields
		 * kSummaryOnly.
		 */
		public static EmailInfoToSend fromIndex(int index)
		{
			for (EmailInfoToSend checkCondition:values())
			{
				if (checkCondition.index == index)
					return checkCondition;
			}
			return kSummaryOnly;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		public Level getLevel()
		{
			return level;
		}
	}
	
	/**
	 * Values are byte counts, for example k100KB is 102400 and k10MB is 10485760, which still fits
	 * in an int. kUnlimited uses -1 as a sentinel, so callers must test for it before comparing
	 * sizes.
	 */
	public enum MaxLogSizeToSend
	{
		k1KB(1024),
		k10KB(10 * 1024),
		k100KB(100 * 1024),
		k1MB(1 * 1024 * 1024),
		k10MB(10 * 1024 * 1024),
		kUnlimited(-1);
		
		private final int value;
		
		private MaxLogSizeToSend(int value)
		{
			this.value = value;
		}
		/**
		 * Same case-insensitive name match as the other enums, but null or unknown text falls back
		 * to the smallest size, k1KB.
		 */
		public static MaxLogSizeToSend fromString(String value)
		{
			if (value != null)
			{
				for (MaxLogSizeToSend checkCondition:values())
				{
					if (checkCondition.name().toLowerCase().equals(value.toLowerCase()))
						return checkCondition;
				}
			}
			return k1KB;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Unrecognised or missing stored text maps to kAlways, so an absent preference means a finish
	 * email is sent in every case.
	 */
	public enum SendFinishedEmailCondition
	{
		kBackupFail,
		kErrors,
		kAlways;
		
		public static SendFinishedEmailCondition fromString(String value)
		{
			if (value != null)
			{
				for (SendFinishedEmailCondition checkCondition:values())
				{
					if (checkCondition.name().toLowerCase().equals(value.toLowerCase()))
						return checkCondition;
				}
			}
			return kAlways;
		}
	}
	
	public enum SMSCarrier
	{
		ATT,
		Sprint,
		TMobile,
		Verizon;
		
		/**
		 * Null or unknown carrier names default to ATT.
		 */
		public static SMSCarrier fromString(String value)
		{
			if (value != null)
			{
				for (SMSCarrier checkCarrier:values())
				{
					if (checkCarrier.name().toLowerCase().equals(value.toLowerCase()))
						return checkCarrier;
				}
			}
			return ATT;
		}
	}
	
	/**
	 * Working copy that every getter and setter reads and writes. initProperties replaces the
	 * whole object, so any uncommitted edits are discarded when it is called.
	 */
	private Properties workingSet = new Properties();
	/**
	 * Stays null until setExecutorControl is called.
	 */
	private ExecutorControl executorControl;
	
	public PreferencesModel()
	{
		
	}
	
	/**
	 * On a RemoteException the failure is only logged and the previous working set is kept. Before
	 * the first successful load that set is empty, so every getter returns its default.
	 */
	public void initProperties()
	{
		try
		{
			workingSet = executorControl.getPreferences();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}        
	}
	
	/**
	 * The reload runs only after updatePreferences returns normally. If the update throws,
	 * including a RemoteException, which is an IOException, the exception reaches the caller and
	 * the reload is skipped.
	 */
	public void commitProperties() throws IOException
	{
		executorControl.updatePreferences(workingSet);
		IndelibleClientPreferences.reloadProperties();
	}

	/**
	 * Defaults to 14 when the key is absent. An unparsable value such as "abc" is replaced by "14"
	 * in the working set, so the next commit saves the repaired value. Negative numbers parse and
	 * are returned unchanged.
	 */
	public int getVersionsToKeep()
	{
		String versionsToKeepStr = workingSet.getProperty("com.qualatia.indelible.client.versionsToKeep", "14");
		int versionsToKeep;
		try
		{
			versionsToKeep = Integer.parseInt(versionsToKeepStr);
		}
		catch (NumberFormatException e)
		{
			versionsToKeep = 14;
			workingSet.setProperty("com.qualatia.indelible.client.versionsToKeep", "14");
		}
		return versionsToKeep;
	}

	public void setVersionsToKeep(int versionsToKeep)
	{
		workingSet.setProperty("com.qualatia.indelible.client.versionsToKeep", Integer.toString(versionsToKeep));
	}

	/**
	 * Only the exact string "Y" counts as true. "y", "yes" or an absent key all give false.
	 */
	public boolean getUseAMPM()
	{
		String useAMPMStr = workingSet.getProperty("com.qualatia.indelible.client.useAMPM");
		boolean useAMPM;
		if (useAMPMStr != null && useAMPMStr.length() > 0 && useAMPMStr.equals("Y"))
			useAMPM = true;
		else
			useAMPM = false;
		return useAMPM;
	}

	/**
	 * Writes the same key that getUseAMPM reads, even though the method name differs.
	 */
	public void setAMPM(boolean useAMPM)
	{
		if (useAMPM)
		{
			workingSet.setProperty("com.qualatia.indelible.client.useAMPM", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.useAMPM", "N");
		}
	}
	
	public void setExecutorControl(ExecutorControl newExecutorControl)
	{
		this.executorControl = newExecutorControl;
	}

	public void setBrowseAsAdministrator(boolean b)
	{
		if (b)
		{
			workingSet.setProperty("com.qualatia.indelible.BrowseAsAdministrator", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.BrowseAsAdministrator", "N");
		}
	}

	public boolean getBrowseAsAdministrator()
	{
		String browseAsAdministratorStr = workingSet.getProperty("com.qualatia.indelible.BrowseAsAdministrator");
		boolean browseAsAdministrator;
		if (browseAsAdministratorStr != null && browseAsAdministratorStr.length() > 0 && browseAsAdministratorStr.equals("Y"))
			browseAsAdministrator = true;
		else
			browseAsAdministrator = false;
		return browseAsAdministrator;
	}

	public void setShowSuccessfulStatus(boolean show)
	{
		if (show)
		{
			workingSet.setProperty("com.qualatia.indelible.client.ShowSuccessfulStatus", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.ShowSuccessfulStatus", "N");
		}

	}

	/**
	 * An absent key defaults to "Y", so successful status is shown unless it has been explicitly
	 * turned off.
	 */
	public boolean showSuccessfulStatus()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.ShowSuccessfulStatus", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	public boolean createVerboseLogFiles()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N").equals("Y"))
			return true;
		else
			return false;
	}

	public void setCreateVerboseLogFiles(boolean create)
	{
		if (create)
		{
			workingSet.setProperty("com.qualatia.indelible.client.createVerboseLogFiles", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N");
		}
	}

	/**
	 * Level.toLevel returns WARN for text it does not recognise, so a corrupted stored level
	 * degrades to WARN instead of failing.
	 */
	public Level getVerboseLogLevel()
	{
		Level level = Level.toLevel(workingSet.getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", Level.WARN.toString()), Level.WARN);
		return level;
	}

	/**
	 * Stores the level's name, which getVerboseLogLevel parses back. A null level throws
	 * NullPointerException.
	 */
	public void setVerboseLogLevel(Level newLevel)
	{
		workingSet.setProperty("com.qualatia.indelible.client.VerboseLogFileLevel", newLevel.toString());        
	}

	public boolean getCleanOldLogs()
	{
		return workingSet.getProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y").equals("Y");
	}

	public void setCleanOldLogs(boolean clean)
	{
		if (clean)
		{
			workingSet.setProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "N");
		}
	}

	/**
	 * Same repair pattern as getVersionsToKeep: a non-numeric value is overwritten with "14" in
	 * the working set and 14 is returned.
	 */
	public int getDaysToRetainLogFiles()
	{
		String daysString = workingSet.getProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", "14");
		int returnDays;
		try
		{
			returnDays = Integer.parseInt(daysString);
		}
		catch (NumberFormatException e)
		{
			workingSet.setProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", "14"); 
			returnDays = 14;
		}
		return returnDays;
	}

	public void setDaysToRetainLogFiles(int newDays)
	{
		workingSet.setProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", Integer.toString(newDays));
	}

	public void setRemoveOldVersions(boolean remove)
	{
		if (remove)
		{
			workingSet.setProperty("com.qualatia.indelible.RemoveOldVersions", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.RemoveOldVersions", "N");
		}        
	}

	/**
	 * Absent key defaults to "Y", so old versions are removed unless disabled.
	 */
	public boolean getRemoveOldVersions()
	{
		if (workingSet.getProperty("com.qualatia.indelible.RemoveOldVersions", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	public void setRetainAuthorization(boolean retain)
	{
		if (retain)
		{
			workingSet.setProperty("com.qualatia.indelible.client.RetainAuthorization", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.RetainAuthorization", "N");
		}
	}

	public boolean getRetainAuthorization()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.RetainAuthorization", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	public void setCheckForUpdates(boolean check)
	{
		if (check)
		{
			workingSet.setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "N");
		}
	}

	public boolean getCheckForUpdates()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	/**
	 * Accepts only 0, 1 or 2, for example 3 or -1 throws before anything is stored.
	 */
	public void setWakeupType(int wakeupType)
	{
		if (wakeupType < 0 || wakeupType > 2)
			throw new IllegalArgumentException("Wakeup type must be 0-2");

		workingSet.setProperty("com.qualatia.indelible.client.WakeFromPowerLevel", Integer.toString(wakeupType));
	}

	/**
	 * A missing or unparsable value gives 0. The 0-2 range enforced by the setter is not rechecked
	 * here, so a stored "5" is returned as 5.
	 */
	public int getWakeupType()
	{
		String wakeupTypeStr = workingSet.getProperty("com.qualatia.indelible.client.WakeFromPowerLevel");
		int workingType = 0;
		if (wakeupTypeStr != null)
		{
			try
			{
				workingType = Integer.parseInt(wakeupTypeStr);
			}
			catch (Throwable e)
			{

			}
		}
		return workingType;
	}
	
	/**
	 * Scans every operation set in object storage and returns true at the first BackupSet whose
	 * first destination (index 0) is incremental and is not a LocalCDDVDBackupDest. Other
	 * destinations in the array are not examined. Storage errors are logged and reported as false.
	 */
	private boolean fullIncrementalSetsInUse()
	{
		try {
			ArrayList<OperationSet>operationSets = ObjectStorage.getOperationSetStorage().getObjects();
			for (int curOperationSetNum = 0; curOperationSetNum < operationSets.size(); curOperationSetNum++)
			{
				OperationSet curOperationSet = operationSets.get(curOperationSetNum);
				if (curOperationSet instanceof BackupSet)
				{
					BackupSet curBackupSet = (BackupSet)curOperationSet;
					if (curBackupSet.getBackupDestinations()[0].getOptions().isIncremental() && !(curBackupSet.getBackupDestinations()[0] instanceof LocalCDDVDBackupDest))
					{
						return true;
					}
				}
			}
		} catch (RemoteException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return false;
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return false;
		}
		return false;
	}

	/**
	 * Enabling always succeeds. Disabling returns false and leaves the property unchanged while
	 * fullIncrementalSetsInUse finds a set that depends on it, so callers must check the result
	 * before assuming the change happened.
	 */
	public boolean setEnableFullIncremental(boolean enableFullIncremental)
	{
		if (enableFullIncremental)
		{
			workingSet.setProperty("com.qualatia.indelible.client.EnableFullIncremental", "Y");
		}
		else
		{
			if (fullIncrementalSetsInUse())
				return false;
			workingSet.setProperty("com.qualatia.indelible.client.EnableFullIncremental", "N");
		}
		return true;
	}

	public boolean getEnableFullIncremental()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.EnableFullIncremental", "N").equals("Y"))
			return true;
		else
			return false;
	}

	/**
	 * Defaults to "1". Unlike the other numeric getters, a non-numeric stored value makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public int getLaunchOnCompletionType()
	{
		String launchOnCompletionTypeStr = workingSet.getProperty("com.qualatia.indelible.launchGUIOnCompletion", "1");
		int launchOnCompletionType = Integer.parseInt(launchOnCompletionTypeStr);
		return launchOnCompletionType;
	}

	public void setLaunchOnCompletionType(int launchOnCompletionType)
	{
		// Range 0-2 inclusive, matching setWakeupType, but here the message is passed through
		// Internationalization.
		if (launchOnCompletionType < 0 || launchOnCompletionType > 2)
			throw new IllegalArgumentException(Internationalization.__("Launch on completion type must be 0-2"));

		workingSet.setProperty("com.qualatia.indelible.launchGUIOnCompletion", Integer.toString(launchOnCompletionType));        
	}

	public void setCreateTextLogFiles(boolean createTextLogFiles)
	{
		if (createTextLogFiles)
		{
			workingSet.setProperty("com.qualatia.indelible.client.createTextLogFiles", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.createTextLogFiles", "N");
		}
	}

	/**
	 * Text log files are off unless the key is exactly "Y".
	 */
	public boolean getCreateTextLogFiles()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.createTextLogFiles", "N").equals("Y"))
			return true;
		else
			return false;
	}

	public void setOverlapScanningAndCopying(boolean overlapScanningAndCopying)
	{
		if (overlapScanningAndCopying)
		{
			workingSet.setProperty("com.qualatia.indelible.client.overlapScanningAndCopying", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.overlapScanningAndCopying", "N");
		}
	}

	/**
	 * Overlapping is on by default when the key is absent.
	 */
	public boolean getOverlapScanningAndCopying()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.overlapScanningAndCopying", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	public void setUseNotificationCenter(boolean useNotificationCenter)
	{
		if (useNotificationCenter)
		{
			workingSet.setProperty("com.qualatia.indelible.client.useNotificationCenter", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.useNotificationCenter", "N");
		}        
	}

	public boolean getUseNotificationCenter()
	{
		if (workingSet.getProperty("com.qualatia.indelible.client.useNotificationCenter", "Y").equals("Y"))
			return true;
		else
			return false;
	}

	/**
	 * Absent key means notifications are off. Both setSendEmailNotifications and
	 * sendEmailNotifications write the key read here.
	 */
	public boolean getSendEmailNotications()
	{
		return workingSet.getProperty("com.qualatia.indelible.client.sendEmailNotifications", "N").equals("Y");
	}

	public void setSendEmailNotifications(boolean sendEmailNotifications)
	{
		if (sendEmailNotifications)
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotifications", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotifications", "N");
		}
	}
	/**
	 * Has exactly the same effect as setSendEmailNotifications: it writes the flag and sends
	 * nothing.
	 */
	public void sendEmailNotifications(boolean sendEmailNotifications)
	{
		if (sendEmailNotifications)
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotifications", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotifications", "N");
		}
	}


	/**
	 * Start-of-backup emails are off unless the key is exactly "Y".
	 */
	public boolean getSendEMailNotificationsWhenBackupStarts()
	{
		return workingSet.getProperty("com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts", "N").equals("Y");
	}

	public void setSendEMailNotificationsWhenBackupStarts(boolean sendAtStart)
	{
		if (sendAtStart)
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts", "Y");
		}
		else
		{
			workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts", "N");
		}
	}

	public SendFinishedEmailCondition getSendFinishedEmailCondition()
	{
		return SendFinishedEmailCondition.fromString(workingSet.getProperty("com.qualatia.indelible.client.sendEmailNotificationsFinishedCondition"));
	}

	/**
	 * Stored by name(), which getSendFinishedEmailCondition parses case-insensitively. A null
	 * argument throws NullPointerException.
	 */
	public void setSendFinishedEmailCondition(SendFinishedEmailCondition sendFinishedEmailCondition)
	{
		workingSet.setProperty("com.qualatia.indelible.client.sendEmailNotificationsFinishedCondition", sendFinishedEmailCondition.name());
	}

	/**
	 * The fallback argument is evaluated on every call, so SystemInfo is queried for the system
	 * name even when an ID is already stored.
	 */
	public String getSystemID()
	{
		String systemID = workingSet.getProperty("com.qualatia.indelible.client.emailNotificationSystemID", SystemInfo.getSystemInfo().getSystemName());
		return systemID;
	}

	public void setSystemID(String systemID)
	{ 
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationSystemID", systemID);
	}    

	/**
	 * No default is supplied, so this returns null until a from-address has been set.
	 */
	public String getEmailNotificationSendFromAddress()
	{
		return workingSet.getProperty("com.qualatia.indelible.client.emailNotificationSendFromAddress");
	}

	/**
	 * StringTokenizer skips empty tokens and does not trim, so "a@x,,b@y" yields two entries, "
	 * b@y" keeps its leading space, and an absent key gives an empty array.
	 */
	public String[] getEmailNotificationSendToAddresses()
	{
		String allAddresses = workingSet.getProperty("com.qualatia.indelible.client.emailNotificationSendToAddresses", "");
		StringTokenizer tokenizer = new StringTokenizer(allAddresses, ",");
		ArrayList<String> addressesList = new ArrayList<String>();
		while (tokenizer.hasMoreElements())
		{
			addressesList.add(tokenizer.nextToken());
		}
		String [] returnAddresses = addressesList.toArray(new String[addressesList.size()]);
		return returnAddresses;
	}
	
	/**
	 * An empty array stores "", which reads back as an empty array. Any address that itself
	 * contains a comma comes back as two entries. A null array throws NullPointerException.
	 */
	public void setEmailNotificationSendToAddresses(String [] addresses)
	{
		StringBuilder sendToBuilder = new StringBuilder();
		for (String addAddress:addresses)
		{
			// Stored comma separated, as read back by getEmailNotificationSendToAddresses
			if (sendToBuilder.length() > 0)
				sendToBuilder.append(",");
			sendToBuilder.append(addAddress);
		}
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationSendToAddresses", sendToBuilder.toString());
	}
	
	public EmailInfoToSend getEmailInfoToSend()
	{
		return EmailInfoToSend.fromString(workingSet.getProperty("com.qualatia.indelible.client.emailNotificationInfoToSend"));
	}

	public void setEmailInfoToSend(EmailInfoToSend emailInfoToSend)
	{
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationInfoToSend", emailInfoToSend.name());
	}

	public MaxLogSizeToSend getMaxLogSizeToSend()
	{
		return MaxLogSizeToSend.fromString(workingSet.getProperty("com.qualatia.indelible.client.emailNotificationMaxLogSize"));
	}

	public void setMaxLogSizeToSend(MaxLogSizeToSend maxLogSizeToSend)
	{
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationMaxLogSize", maxLogSizeToSend.name());
	}

	/**
	 * Lists the mail accounts of the executing user. IOException or UserNotFoundException is
	 * logged and an empty array is returned, so callers receive an array rather than an exception
	 * on those failures.
	 */
	public SMTPMailAccount[] getSendFromList()
	{
		try
		{
			SystemInfo systemInfo = SystemInfo.getSystemInfo();
			SMTPMailAccount[] returnList;

			returnList = systemInfo.getMailAccountsForUser(systemInfo.getExecutingUser());
			return returnList;
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return new SMTPMailAccount[0];
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return new SMTPMailAccount[0];
		}
	}

	/**
	 * Looks for an exact, case-sensitive match of the stored from-address among the user's
	 * accounts, otherwise falls back to the first account. For example, stored "a@x" with accounts
	 * [b@x, c@x] yields b@x. Returns null only when the user has no accounts.
	 */
	public SMTPMailAccount getSelectedSendFromAccount()
	{
		SMTPMailAccount selectedAccount = null;
		String selectedSendFromAddress = workingSet.getProperty("com.qualatia.indelible.client.emailNotificationSendFromAddress");
		SMTPMailAccount[] sendFromList = getSendFromList();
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
		if (selectedAccount == null && sendFromList.length > 0)
			selectedAccount = sendFromList[0];
		return selectedAccount;
	}

	public void setSelectedSendFromAddress(String sendFromAddress)
	{
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationSendFromAddress", sendFromAddress);
	}

	/**
	 * Stores the raw string without validation, under the same key that
	 * setEmailNotificationSendToAddresses writes. Use confirmSendToStr to check it first.
	 */
	public void setSendTo(String sendTo)
	{
		workingSet.setProperty("com.qualatia.indelible.client.emailNotificationSendToAddresses", sendTo);          
	}

	/**
	 * Trims each comma-separated token and parses it with InternetAddress. The first unparsable
	 * token rejects the whole string, and at least one address is required, so "" or "," returns
	 * false. A null argument throws in the StringTokenizer constructor.
	 */
	boolean confirmSendToStr(String sendTo)
	{
		int numAddresses = 0;

		StringTokenizer tokenizer = new StringTokenizer(sendTo, ",");
		while (tokenizer.hasMoreTokens())
		{
			String curSendToAddrStr = tokenizer.nextToken().trim();
			try
			{
				new InternetAddress(curSendToAddrStr);
				numAddresses++;
			} catch (AddressException e)
			{
				return false;
			}
		}
		return numAddresses > 0;
	}

	/**
	 * Defaults to "" so the tokenizers in getSendToAddresses and canSendTestMail never receive
	 * null.
	 */
	public String getSendTo()
	{
		return workingSet.getProperty("com.qualatia.indelible.client.emailNotificationSendToAddresses", "");
	}

	public InternetAddress[] getSendToAddresses()
	{
		ArrayList<InternetAddress>addresses = new ArrayList<InternetAddress>();
		StringTokenizer tokenizer = new StringTokenizer(getSendTo(), ",");
		while (tokenizer.hasMoreTokens())
		{
			String curSendToAddrStr = tokenizer.nextToken().trim();
			try
			{
				InternetAddress curAddress = new InternetAddress(curSendToAddrStr);
				addresses.add(curAddress);
			}
			catch (AddressException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not parse address "+curSendToAddrStr), e);
			}
		}
		return addresses.toArray(new InternetAddress[addresses.size()]);
	}

	/**
	 * Requires both that notifications are switched on and that the send-to list parses completely
	 * with at least one address.
	 */
	public boolean canSendTestMail()
	{
		return getSendEmailNotications() && confirmSendToStr(getSendTo());
	}


	/**
	 * Sends the current working set, including uncommitted edits, so a test mail can be tried
	 * before commitProperties is called.
	 */
	public void sendTestMail() throws IOException, Exception
	{
		executorControl.sendTestEmail(workingSet);
	}

	public void setSMSNotificationNumber(String smsNotificationNumber)
	{
		workingSet.setProperty("com.qualatia.indelible.client.smsNotificationNumber", smsNotificationNumber);
	}

	/**
	 * Normalises an absent number to "" so that callers never receive null.
	 */
	public String getSMSNotificationNumber()
	{
		String returnVal = workingSet.getProperty("com.qualatia.indelible.client.smsNotificationNumber");
		if (returnVal == null)
			returnVal = "";
		return returnVal;
	}

	public SMSCarrier getSMSCarrier()
	{
		return SMSCarrier.fromString(workingSet.getProperty("com.qualatia.indelible.client.smsNotificationCarrier"));
	}

	/**
	 * Stored by name(), which getSMSCarrier maps back case-insensitively with ATT as the fallback.
	 */
	public void setSMSCarrier(SMSCarrier smsCarrier)
	{
		workingSet.setProperty("com.qualatia.indelible.client.smsNotificationCarrier", smsCarrier.name());
	}

}
