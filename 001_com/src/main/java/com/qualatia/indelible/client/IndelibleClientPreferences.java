/*
 * Loads, holds and saves the client's settings as three property tables. The global table is the
 * inherited properties field: it is seeded with built-in defaults and read from
 * indelible.client.properties in the global preferences directory. Two static per-user tables are
 * read from the same file name and from ui.properties in the user preferences directory.
 * initPreferences constructs an instance with the dispatch thread checker, and
 * initPreferencesInternal fills all three tables; until it has run, the static getters throw
 * InternalError. The store methods write the per-user tables back, and reloadPropertiesInternal
 * re-reads the global file and the user file into the existing tables.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.PreferencesManager;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Supplies PreferencesManager with directory and file locations and with the load and reload
 * steps. The per-user and UI tables are static, so a later initialization replaces them for the
 * whole process.
 */
public class IndelibleClientPreferences extends PreferencesManager {

	/**
	 * The same file name is used in the global preferences directory for the global table and in
	 * the user preferences directory for the user table, so the two files differ only by
	 * directory.
	 */
	public static final String kPropertiesFileName = "indelible.client.properties";
	/**
	 * Read and written only in the user preferences directory, never in the global one.
	 */
	public static final String kUIPropertiesFileName = "ui.properties";

	public static final String kRecycleLogFilesPropertyName = "com.qualatia.indelible.client.recycleLogFiles";
	public static final String kRegistryPortPropertyName = "com.qualatia.indelible.client.RegistryPort";
	public static final String kLogFileDirectoryPropertyName = "com.qualatia.indelible.client.LogFileDirectory";
	public static final String kUserLogFileDirectoryPropertyName = "com.qualatia.indelible.client.UserLogFileDirectory";
	public static final String kRuleSetStorageDirPropertyName = "com.qualatia.indelible.client.RuleSetStorageDirName";
	public static final String kPasswordDirectoryPropertyName = "com.qualatia.indelible.client.PasswordDirectory";
	public static final String kIncrementalBackupInfoStorageDirPropertyName = "com.qualatia.indelible.client.IncrementalBackupInfoStorageDirName";
	public static final String kExecutionPlanStorageDirPropertyName = "com.qualatia.indelible.client.ExecutionPlanStorageDirName";
	public static final String kUseAMPMPropertyName = "com.qualatia.indelible.client.useAMPM";
	public static final String kOperationSetStorageDirPropertyName = "com.qualatia.indelible.client.OperationSetStorageDirName";
	public static final String kExecutionPlanStatusStorageDirPropertyName = "com.qualatia.indelible.client.ExecutionPlanStatusStorageDirName";
	public static final String kBrowseAsAdministratorPropertyName = "com.qualatia.indelible.BrowseAsAdministrator";
	public static final String kRemoveOldVersionsAutomaticallyPropertyName = "com.qualatia.indelible.RemoveOldVersions";
	public static final String kVersionsToKeepPropertyName = "com.qualatia.indelible.client.versionsToKeep";
	public static final String kShowSuccessfulStatusPropertyName = "com.qualatia.indelible.client.ShowSuccessfulStatus";
	public static final String kCreateVerboseLogFilesPropertyName = "com.qualatia.indelible.client.createVerboseLogFiles";
	public static final String kVerboseLogFileLevelPropertyName = "com.qualatia.indelible.client.VerboseLogFileLevel";
	public static final String kPurgeLogFilesAutomaticallyPropertyName = "com.qualatia.indelible.client.PurgeLogFilesAutomatically";
	public static final String kDaysToRetainLogFilesPropertyName = "com.qualatia.indelible.client.DaysToRetainLogFiles";
	public static final String kRetainAuthorizationPropertyName = "com.qualatia.indelible.client.RetainAuthorization";
	public static final String kCheckForUpdatesAtLaunchName = "com.qualatia.indelible.client.CheckForUpdatesAtLaunch";
	public static final String kMediaSetStorageDirPropertyName = "com.qualatia.indelible.client.MediaSetStorageDirName";
	public static final String kSetDefaultDestinationPropertyName = "com.qualatia.indelible.client.SetDefaultDestination";
	public static final String kWakeFromPowerLevelPropertyName = "com.qualatia.indelible.client.WakeFromPowerLevel";
	public static final String kSecondsToWakeBeforeBackupPropertyName = "com.qualatia.indelible.clients.secondsToWakeBeforeBackup";
	public static final String kCDDVDPrestagingDirPropertyName = "com.qualatia.indelible.client.CDDVDPrestagingDir";
	public static final String kPrestagingSpaceReserve=
		"com.qualatia.indelible.client.PrestagingSpaceReserver";
	public static final String kQueueStorageDirPropertyName = 
		"com.qualatia.indelible.client.QueueStorageDir";
	public static final String kInventoryStorageDirPropertyName = 
		"com.qualatia.indelible.client.InventoryStorageDir";
	public static final String kFileOperationQueueStorageDirName = "com.qualatia.indelible.client.FileOperationQueueStorageDir";
	public static final String kMaxSessionSizePropertyName = "com.qualatia.indelible.client.MaxSessionSize";
	public static final String kEnableFullIncrementalPropertyName = "com.qualatia.indelible.client.EnableFullIncremental";
	public static final String kMaxEntriesForFastStartPropertyName = "com.qualatia.indelible.client.MaxEntriesForFastStart";
	public static final String kGUIAppPathPropertyName = "com.qualatia.indelible.client.guiAppPath";
	public static final String kMaxFastStartGenerationsPropertyName = "com.qualatia.indelible.client.MaxFastStartGenerations";
	public static final String kDoTestBurns = "com.qualatia.indelible.client.doTestBurns";
	public static final String kAlwaysPrestage = "com.qualatia.indelible.client.alwaysPrestage";
	public static final String kLaunchGUIOnCompletion = "com.qualatia.indelible.launchGUIOnCompletion";
	public static final String kEnableDeleteDuringRestore = "com.qualatia.indelible.enableDeleteDuringRestore";
	public static final String kDebugCDVDCommandsToFile = "com.qualatia.indelible.client.debugCDDVDCommandsToFile";
	public static final String kUseFastStartPropertyName = "com.qualatia.indelible.client.useFastStart";
	public static final String kRunSubprocessesInDebugModePropertyName = "com.qualatia.indelible.client.debugSubProcess";
	public static final String kAutoInitSecurityServerPropertyName = "com.qualatia.indelible.client.autoInitSecurityServer";
	public static final String kSecurityServerWasConfigured = "com.qualatia.indelible.client.securityServerWasConfigured";
	public static final String kLocalSocketDirPropertyName ="com.qualatia.indelible.client.localSocketDir";
	public static final String kDataMoverSocketDir ="com.qualatia.indelible.dataMoverSocketDir";
	public static final String kWarnOfCloneWipe ="com.qualatia.indelible.warnOfCloneWipe";
	public static final String kCreateTextLogFiles = "com.qualatia.indelible.client.createTextLogFiles";
	public static final String kOverlapScanningAndCopying ="com.qualatia.indelible.client.overlapScanningAndCopying";
	public static final String kUserPrefsQuickBackupSetsPropertyName = "com.qualatia.indelible.client.quickBackupSets";
	public static final String kUserPrefsOperationSetsPropertyName = "com.qualatia.indelible.client.operationSets";
	public static final String kAuthenticatedPropertyName = "com.qualatia.indelible.client.authenticated";
	public static final String kUseNotificationCenterPropertyName = "com.qualatia.indelible.client.useNotificationCenter";
	public static final String kUpdateToSkipPropertyName = "com.qualatia.indelible.client.updateToSkip";
	public static final String kEmailNotificationSendFromAddressPropertyName = "com.qualatia.indelible.client.emailNotificationSendFromAddress";
	public static final String kEmailNotificationSendToAddressesPropertyName = "com.qualatia.indelible.client.emailNotificationSendToAddresses";
	public static final String kSendEmailNotificationsPropertyName= "com.qualatia.indelible.client.sendEmailNotifications";
	public static final String kSendEmailNotificationsWhenBackupStartsPropertyName = "com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts";
	public static final String kSendEmailNotificationsFinishedConditionPropertyName = "com.qualatia.indelible.client.sendEmailNotificationsFinishedCondition";
	public static final String kEmailNotificationLogFileLimitPropertyName = "com.qualatia.indelible.client.emailNotificationLogFileLimit";
	public static final String kEmailNotificationInfoToSendPropertyName = "com.qualatia.indelible.client.emailNotificationInfoToSend";
	public static final String kEmailNotificationMaxLogSizeToSendPropertyName = "com.qualatia.indelible.client.emailNotificationMaxLogSize";
	public static final String kEmailNotificationSystemIDPropertyName = "com.qualatia.indelible.client.emailNotificationSystemID";
	public static final String kSMSNotificationNumberPropertyName = "com.qualatia.indelible.client.smsNotificationNumber";
	public static final String kSMSNotificationCarrierPropertyName = "com.qualatia.indelible.client.smsNotificationCarrier";
	public static final String kStartupJobDelay = "com.qualatia.indelible.client.startupJobDelay";
	public static final String kRescanToFixResourcesForksDone = "com.qualatia.indelible.client.rescanToFixResourceForksDone";
	
	/**
	 * Per-user settings read from the user's copy of kPropertiesFileName. It is null until
	 * initPreferencesInternal runs and becomes an empty table if that file cannot be read.
	 */
	static MonitoredProperties userPreferences;
	/**
	 * UI settings from ui.properties in the user directory. reloadPropertiesInternal does not
	 * touch this table, so only initialization refreshes it.
	 */
	static MonitoredProperties uiPreferences;

	/**
	 * Throws InternalError rather than returning null, so a caller that runs before initialization
	 * stops at this call instead of later with a NullPointerException.
	 */
	public static MonitoredProperties getUserPreferences()
	{
		if (userPreferences == null)
			throw new InternalError("IndelibleClientPreferences not initialized");
		return userPreferences;
	}

	public static MonitoredProperties getUIPreferences()
	{
		if (uiPreferences == null)
			throw new InternalError("IndelibleClientPreferences not initialized");
		return uiPreferences;
	}
	

	////////////////
	//
	// Application specific code for this class
	//
	////////////////
	
	/**
	 * Initializes the preferences settings.
	 * @param monitorDispatcher - dispatch queue to monitor properties for updates on
	 * @throws IOException
	 */
	public static void initPreferences(CheckCorrectDispatchThread monitorDispatcher) throws IOException
	{
		// The new instance is not stored here, so anything later callers need must be left in
		// static or inherited state during construction.
		new IndelibleClientPreferences(monitorDispatcher);
	}
		
	/**
	 * Evaluated once when the class is initialized, so VendorProperties must be able to answer by
	 * then. Both the global and the user preference directories append this name.
	 */
	public static final String kPreferencesDirName = VendorProperties.getPropertyDirName();
	/**
	 * Subdirectory name appended to both the system and the user log directories for the two
	 * log-directory defaults.
	 */
	public static final String kLogDirName = VendorProperties.getString("com.qualatia.indelible.logDirName");
	public IndelibleClientPreferences(CheckCorrectDispatchThread monitorDispatcher)
	throws IOException
	{
		// Hands the dispatcher to PreferencesManager; this class keeps no field of its own for it.
		super(monitorDispatcher);
	}

	@Override
	public void initPreferencesInternal(CheckCorrectDispatchThread monitorDispatcher) throws IOException {
		File preferencesDir = getPreferencesDirInternal();
		// Built as a plain Properties so that every default exists before the monitored table is
		// created around it at the end of this block.
		Properties defaults = new Properties();
		defaults.setProperty("com.qualatia.indelible.preferencesDir", preferencesDir.getAbsolutePath());
		defaults.setProperty(kOperationSetStorageDirPropertyName, new File(preferencesDir, "operationSets").getAbsolutePath());
		defaults.setProperty(kExecutionPlanStorageDirPropertyName, new File(preferencesDir, "executionPlans").getAbsolutePath());
		defaults.setProperty(kMediaSetStorageDirPropertyName, new File(preferencesDir, "mediaSets").getAbsolutePath());
		defaults.setProperty(kRuleSetStorageDirPropertyName, new File(preferencesDir, "ruleSets").getAbsolutePath());
		// Incremental backup info defaults to the preferences directory itself rather than to a
		// subfolder like the other storage directories.
		defaults.setProperty(kIncrementalBackupInfoStorageDirPropertyName, preferencesDir.getAbsolutePath());
		// Executor passwords default to a folder under the system temporary directory, away from
		// the preferences directory.
		defaults.setProperty(kPasswordDirectoryPropertyName, new File(SystemInfo.getSystemInfo().getTemporaryDirectory(), "executorPasswords").getAbsolutePath());
		defaults.setProperty(kUserLogFileDirectoryPropertyName, new File(SystemInfo.getSystemInfo().getUserLogDirectory(), kLogDirName).getAbsolutePath());
		defaults.setProperty(kLogFileDirectoryPropertyName, new File(SystemInfo.getSystemInfo().getLogDirectory(), kLogDirName).getAbsolutePath());
		// All defaults are strings, so Y/N flags and numbers such as port 7057 are kept in text
		// form.
		defaults.setProperty(kRegistryPortPropertyName, "7057");
		defaults.setProperty(kUseAMPMPropertyName, "Y");
		defaults.setProperty(kRecycleLogFilesPropertyName, "14");
		defaults.setProperty(kBrowseAsAdministratorPropertyName, "N");
		defaults.setProperty(kRemoveOldVersionsAutomaticallyPropertyName, "Y");
		defaults.setProperty(kVersionsToKeepPropertyName, "14");
		defaults.setProperty(kShowSuccessfulStatusPropertyName, "Y");
		defaults.setProperty(kCreateVerboseLogFilesPropertyName, "N");
		defaults.setProperty(kVerboseLogFileLevelPropertyName, "INFO");
		defaults.setProperty(kRetainAuthorizationPropertyName, "Y");
		defaults.setProperty(kWakeFromPowerLevelPropertyName, "2");
		defaults.setProperty(kSecondsToWakeBeforeBackupPropertyName, "300");
		// Prestaging and queue storage default to a com.qualatia.indelible folder in the cache
		// directory, separate from the preferences directory.
		File cachesDir = new File(SystemInfo.getSystemInfo().getCacheDirectory(), "com.qualatia.indelible");
		defaults.setProperty(kCDDVDPrestagingDirPropertyName, new File(cachesDir, "prestaging").getAbsolutePath());
		
		// The local socket directory sits under the run directory, while the data mover socket
		// directory below is a fixed /tmp path that does not come from SystemInfo.
		File runDir = new File(SystemInfo.getSystemInfo().getRunDirectory(), "com.qualatia.indelible");
		defaults.setProperty(kLocalSocketDirPropertyName, new File(runDir, "sock").getAbsolutePath());
		defaults.setProperty(kDataMoverSocketDir, "/tmp/indelible-backup-executor-dm");

		// 1000*1000 is computed as an int (1,000,000) and is then multiplied by the long 1000L,
		// giving 1,000,000,000, which is stored as the string "1000000000".
		defaults.setProperty(kPrestagingSpaceReserve, Long.toString(1000*1000*1000L));
		defaults.setProperty(kQueueStorageDirPropertyName, new File(cachesDir, "queues").getAbsolutePath());
		defaults.setProperty(kInventoryStorageDirPropertyName, new File(preferencesDir, "inventories").getAbsolutePath());
		defaults.setProperty(kFileOperationQueueStorageDirName, new File(preferencesDir, "fileOperationQueues").getAbsolutePath());
		defaults.setProperty(kExecutionPlanStatusStorageDirPropertyName, new File(preferencesDir,"executionPlanStatus").getAbsolutePath());
		defaults.setProperty(kEnableFullIncrementalPropertyName, "N");
		defaults.setProperty(kMaxEntriesForFastStartPropertyName, "100000");
		defaults.setProperty(kMaxFastStartGenerationsPropertyName, "10");
		defaults.setProperty(kAlwaysPrestage, "Y");
		defaults.setProperty(kLaunchGUIOnCompletion, "1");
		defaults.setProperty(kSecurityServerWasConfigured, "N");
		defaults.setProperty(kAutoInitSecurityServerPropertyName, "Y");
		defaults.setProperty(kCreateTextLogFiles, "N");
		defaults.setProperty(kStartupJobDelay, "60");
		defaults.setProperty(kGUIAppPathPropertyName, "");
		defaults.setProperty(kWarnOfCloneWipe, "Y");
		// The inherited properties field is assigned here. It must be set before the load,
		// setIfNotSet and storeProperties calls that follow.
		properties = new MonitoredProperties(defaults, monitorDispatcher);
		
		File propertiesFile = new File(preferencesDir, kPropertiesFileName);
		// A missing global file is not an error and leaves only the defaults. An existing file
		// that cannot be read throws IOException out of this method, unlike the user and UI files
		// below.
		if (propertiesFile.exists())
		{
			FileInputStream propertiesInputStream;
			propertiesInputStream = new FileInputStream(propertiesFile);
			properties.load(propertiesInputStream);
			propertiesInputStream.close();
		}
		
		// These log4j entries are applied after the global file has been read into the table.
		setIfNotSet("log4j.rootLogger", "ERROR");
		setIfNotSet("log4j.rootCategory", "ERROR");
		setIfNotSet("log4j.logger.com.qualatia.indelible", "ERROR");
		setIfNotSet("log4j.logger.executionEngine", "ERROR");
		setIfNotSet("log4j.category.cryptix.sasl", "ERROR");

		// The static field is assigned before the load so that it is non-null even if loading
		// fails partway. The catch then swaps in a fresh empty table, discarding any partly loaded
		// entries.
		userPreferences = new MonitoredProperties(null, monitorDispatcher);
		File userPreferencesDir = getUserPreferencesDirInternal();
		File userPreferencesFile = new File(userPreferencesDir, kPropertiesFileName);
		try
		{
			if (userPreferencesFile.exists())
			{
				FileInputStream propertiesInputStream;
				propertiesInputStream = new FileInputStream(userPreferencesFile);
				userPreferences.load(propertiesInputStream);
				propertiesInputStream.close();
			}
		}
		catch (Throwable t)
		{
			userPreferences = new MonitoredProperties(null, monitorDispatcher);	// If there's a problem with the user preferences
			// throw them out
		}
		
		// Follows the same pattern as the user table, using ui.properties in the same user
		// directory. Any Throwable, including an Error, is swallowed and leaves an empty table.
		uiPreferences = new MonitoredProperties(null, monitorDispatcher);
		File uiPreferencesFile = new File(userPreferencesDir, kUIPropertiesFileName);
		try
		{
			if (uiPreferencesFile.exists())
			{
				FileInputStream propertiesInputStream;
				propertiesInputStream = new FileInputStream(uiPreferencesFile);
				uiPreferences.load(propertiesInputStream);
				propertiesInputStream.close();
			}
		}
		catch (Throwable t)
		{
			uiPreferences = new MonitoredProperties(null, monitorDispatcher);	// If there's a problem with the ui preferences
			// throw them out
		}

		try

		{
			// Runs after all three tables are loaded. An IOException here is only logged as a
			// warning, and initialization still completes.
			storeProperties();
		} catch (IOException e) 
		{
			Logger.getLogger(IndelibleClientPreferences.class).warn(new WarnLogMessage("Could not update client properties"));
		}
		
		// These two entries are put after storeProperties has run, so that store cannot include
		// them.
		properties.put("log4j.loggerFactory", IndelibleLoggerFactory.class.getName());
		properties.put("log4j.logger.executionEngine.ExecutionPlan", "ERROR");
	}
	@Override
	public File getPreferencesDirInternal() {
		// SystemInfo's global preferences directory plus kPreferencesDirName; a new File is built
		// on each call.
		return new File(SystemInfo.getSystemInfo().getGlobalPreferencesDirectory(), kPreferencesDirName);
	}

	@Override
	public File getUserPreferencesDirInternal() {
		// SystemInfo's user preferences directory plus kPreferencesDirName;
		// reloadPropertiesInternal builds the same path inline.
		return new File(SystemInfo.getSystemInfo().getUserPreferencesDirectory(), kPreferencesDirName);
	}

	@Override
	public File getPreferencesFileInternal() 
	{
		// The global file that initPreferencesInternal and reloadPropertiesInternal read the
		// global table from.
		File preferencesDir = getPreferencesDirInternal();
		return (new File(preferencesDir, kPropertiesFileName));
	}

	/**
	 * Reads userPreferences directly without the getter's null check, so it needs
	 * initPreferencesInternal to have run first.
	 */
	public static void storeUserPreferences() throws IOException
	{
		// An empty table writes nothing, so an existing file on disk is left unchanged when every
		// user preference has been removed.
		if (userPreferences.size() > 0)
		{

			File userPreferencesDir = SystemInfo.getSystemInfo().getUserPreferencesDirectory();

			// On Linux the base user preferences directory may not exist yet, so it is created
			// with a single-level mkdir; other systems skip this step.
			if (System.getProperty("os.name").startsWith("Linux") && !userPreferencesDir.exists())
			{
				userPreferencesDir.mkdir();
			}
				
			File indelibleUserPreferencesDir = new File(userPreferencesDir, kPreferencesDirName);
			if (!indelibleUserPreferencesDir.exists())
			{
				// passFail holds mkdir's result, but the warning is logged only when mkdir throws.
				// A false return goes unreported, and the FileOutputStream below then fails on the
				// missing directory.
				boolean passFail = false;
				try
				{
					passFail = indelibleUserPreferencesDir.mkdir();
				}
				catch(Exception ec)
				{
					Logger.getLogger(IndelibleClientPreferences.class).warn(new WarnLogMessage("Could not create user preferences dir {0}, status {1}", 
							userPreferencesDir, passFail));
				}
			}
			File userPreferencesFile = new File(indelibleUserPreferencesDir, kPropertiesFileName);

			FileOutputStream userPreferencesStream = null;
			try
			{
				userPreferencesStream = new FileOutputStream(userPreferencesFile);
			} catch (FileNotFoundException e)
			{
				// With no file present, the failure is reported as IOException. If a file exists
				// but cannot be opened for writing, it is deleted and opened once more, and a
				// second failure propagates as FileNotFoundException.
				if (!userPreferencesFile.exists())
				{
					Logger.getLogger(IndelibleClientPreferences.class).warn(new WarnLogMessage("Could not create user preferences file ", userPreferencesFile));
					throw new IOException("Could not create user preferences file "+userPreferencesFile);
				}
				if (userPreferencesFile.delete() == false)
				{
					Logger.getLogger(IndelibleClientPreferences.class).warn(new WarnLogMessage("Could not overwrite user preferences file {0}", userPreferencesFile));
					throw new IOException("Could not overwrite user preferences file "+userPreferencesFile);					
				}
				userPreferencesStream = new FileOutputStream(userPreferencesFile);
			}
			userPreferences.store(userPreferencesStream, kPropertiesFileName);
			userPreferencesStream.close();
		}
	}
	
	/**
	 * Uses the same directory steps as storeUserPreferences but has no delete-and-retry. A failure
	 * to open ui.properties throws straight to the caller, and an empty table writes nothing.
	 */
	public static void storeUIPreferences() throws IOException
	{
		if (uiPreferences.size() > 0)
		{
			
			File userPreferencesDir = SystemInfo.getSystemInfo().getUserPreferencesDirectory();
			
			if (System.getProperty("os.name").startsWith("Linux") && !userPreferencesDir.exists())
			{
				userPreferencesDir.mkdir();
			}
			
			File indelibleUserPreferencesDir = new File(userPreferencesDir, kPreferencesDirName);
			if (!indelibleUserPreferencesDir.exists())
			{
				// mkdir's result is ignored; if it fails, the FileOutputStream below throws.
				indelibleUserPreferencesDir.mkdir();
			}
			File uiPreferencesFile = new File(indelibleUserPreferencesDir, kUIPropertiesFileName);
			
			FileOutputStream uiPreferencesStream = new FileOutputStream(uiPreferencesFile);
			uiPreferences.store(uiPreferencesStream, kUIPropertiesFileName);
			uiPreferencesStream.close();
		}
	}
	
	@Override
	public void reloadPropertiesInternal() throws IOException
	{
		// Unlike initialization, a missing global file throws FileNotFoundException here before
		// either table is replaced.
		File preferencesDir = getPreferencesDirInternal();

		File propertiesFile = new File(preferencesDir, kPropertiesFileName);
		Properties newProperties = new Properties();

		FileInputStream propertiesIS = new FileInputStream(propertiesFile);
		newProperties.load(propertiesIS);
		propertiesIS.close();
		
		// The new table is built without the defaults that initPreferencesInternal seeds. How
		// replaceProperties combines them is up to MonitoredProperties.
		properties.replaceProperties(newProperties);
		Properties newPreferences = new Properties();
		// The same path that getUserPreferencesDirInternal returns, built inline here.
		File userPreferencesDir = new File(SystemInfo.getSystemInfo().getUserPreferencesDirectory(), kPreferencesDirName);;
		File userPreferencesFile = new File(userPreferencesDir, kPropertiesFileName);
		// With no user file, the existing user table is kept as it is. Unlike initialization, a
		// read error here propagates instead of emptying the table.
		if (userPreferencesFile.exists())
		{
			FileInputStream propertiesInputStream;
			propertiesInputStream = new FileInputStream(userPreferencesFile);
			newPreferences.load(propertiesInputStream);
			propertiesInputStream.close();
			userPreferences.replaceProperties(newPreferences);
		}
	}

}
