/*
 * Picks, builds and holds one process-wide UI factory, and holds UI logic shared by the desktop
 * front ends. getMVCFactory chooses a concrete subclass from a system property or the OS type and
 * builds it by reflection. On Mac OS, if SWT cannot be loaded, it first adds the SWT jars to the
 * system class loader. Models, the executor control and the volume cache are handed in through
 * setters and read by the concrete methods here: quit checks, destination availability, update
 * setup and byte formatting. Subclasses supply dialogs, threading and navigation, and
 * setupAutoUpdates must run before checkForUpdates because it creates updateManager.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BurnDeviceSelector;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.IndelibleFSBackupDest;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RestoreVolumeSelector;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public abstract class MVCFactory implements CheckCorrectDispatchThread, BurnDeviceSelector, RestoreVolumeSelector
{
	/**
	 * Maximum age, 10 seconds in milliseconds, of the cached descriptors array before
	 * destinationIsAvailable fetches the server volumes again.
	 */
	private static final long kDescriptorUpdateTime = 10L*1000L;
	public enum DialogReturn
	{
		kDefault,
		kAlternate,
		kOther,
		kYA					// Used for "Yes / No / Ask Me Later"
	}

	/**
	 * The single factory instance; it is assigned only inside getMVCFactory while holding the
	 * class lock.
	 */
	static MVCFactory mvcFactory = null;
	private MainViewModel mvm;
	private MiniStatusDisplayModel msdm;
	protected CompareToModel compareToModel;
	/**
	 * Field initializers run in declaration order, so compareResultsModel exists before
	 * compareResultsDialogModel is built from it on the next line.
	 */
	protected CompareResultsModel compareResultsModel = new CompareResultsModel(this);
	protected CompareResultsDialogModel compareResultsDialogModel = new CompareResultsDialogModel(compareResultsModel, this);
	private PreferencesModel preferencesModel;
	protected BurnSetupModel burnSetupModel;
	private ExecutorControl executorControl;
	private IndelibleVolumeCache indelibleVolumeCache;
	/**
	 * Volumes of every server in the volume cache, kept between destinationIsAvailable calls and
	 * refreshed once older than kDescriptorUpdateTime.
	 */
	private IndelibleVolumeDescriptor [] descriptors;
	
	private long lastDescriptorUpdateTime;
	protected IndelibleUpdateManager updateManager;
	/**
	 * Passed to showUpgradeAvailableDialog when the update manager reports an available update.
	 */
	private boolean doingAutoUpdateCheck;
	
	private static URLClassLoader mvcSWTClassLoader;
	
	public static MVCFactory getMVCFactory()
	{	
		// Locking on the class object makes concurrent first calls share one instance instead of
		// each building its own.
		synchronized(MVCFactory.class)
		{
			if (mvcFactory == null)
			{
				String osName = System.getProperty("os.name");
				String className = null;
				Logger logger = Logger.getLogger(MVCFactory.class);
				// Only the presence of this property counts, whatever its value, and it overrides
				// the OS-based choice below.
				if (System.getProperty("com.qualatia.indelible.client.useSwingUI") != null)
				{
					logger.debug(new DebugLogMessage("com.qualatia.indelible.client.useSwingUI was set, using SwingMVCFactory"));
					className = "com.qualatia.indelible.client.databackup.swingui.SwingMVCFactory";
				}
				else
				{
					// OS types other than Windows, Mac OS X and Linux leave className null, which
					// ends in the InternalError further down.
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						className="com.qualatia.indelible.client.indelible3ui.swt.windows.SWTMVCFactoryWindows";
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX)
					{
						className="com.qualatia.indelible.client.indelible3ui.swt.macosx.SWTMVCFactoryMacOSX";
						logger.debug(new DebugLogMessage("osName "+osName+" matches Mac OS X, using "+className));
					}			
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kLinux)
					{
						className = "com.qualatia.indelible.client.indelible3ui.swt.linux.SWTMVCFactoryLinux";
						logger.debug(new DebugLogMessage("osName "+osName+" matches Linux, using "+className));
					}
				}
				if (className != null)
				{
					try
					{
						Class<?> mvcFactoryClass = null;
						// Off Mac OS a missing class throws ClassNotFoundException straight to the
						// outer catch, which rethrows it as InternalError.
						if (SystemInfo.getSystemInfo().getOSType() != OSType.kMacOSX)
						{
							mvcFactoryClass = Class.forName(className);							
						}
						else
						{
							// On Mac OS, if SWT is not loaded yet, add the SWT jars to the system class loader
							// before loading the factory class.
							try
							{
								// Probing with the system class loader shows whether the SWT jars
								// are already on the class path.
								ClassLoader.getSystemClassLoader().loadClass("org.eclipse.swt.SWT");
								mvcFactoryClass = Class.forName(className);
							} catch (ClassNotFoundException e)
							{
								Logger.getLogger(MVCFactory.class).error(new ErrorLogMessage("Loading SWT related JAR files"));
								String javaLibraryPath = System.getProperty("java.library.path");
								// With several entries, the first one containing the bundle's
								// Contents/Resources/Java path is used; if none matches, the whole
								// property value is used unchanged as the directory.
								if (javaLibraryPath.indexOf(':') >= 0)
								{
									// Use the library path entry inside the application bundle
									StringTokenizer pathTokenizer = new StringTokenizer(javaLibraryPath, ":");
									
									while(pathTokenizer.hasMoreTokens())
									{
										String curCheckPath = pathTokenizer.nextToken();
										if (curCheckPath.contains("Contents/Resources/Java"))
										{
											javaLibraryPath = curCheckPath;
											break;
										}
									}
								}
								
								File javaLibraryDir = new File(javaLibraryPath);
								
								File indelibleSWTJar = new File(javaLibraryDir, "Indelible-SWT.jar");
								File indelibleSWTMacOSJar = new File(javaLibraryDir, "Indelible-MacOS-SWT.jar");
								File swtJar;
								// The SWT jar has to match the VM's data model, so a 32-bit VM
								// gets the 32-bit jar and any other VM gets the 64-bit one.
								if (SystemInfo.is32BitVM())
									swtJar = new File(javaLibraryDir, "swt-32b.jar");
								else
									swtJar = new File(javaLibraryDir, "swt-64b.jar");
								try
								{
									URL [] jarURLS = new URL[]{indelibleSWTJar.toURI().toURL(), indelibleSWTMacOSJar.toURI().toURL(), swtJar.toURI().toURL()};
									for (URL addURL:jarURLS)
									{
										// Any exception from addURLToClassLoader is not caught by
										// the MalformedURLException handler, so it reaches the
										// outer catch and becomes an InternalError.
										addURLToClassLoader(addURL);
									}
								} catch (MalformedURLException e1)
								{
									Logger.getLogger(MVCFactory.class).error(new ErrorLogMessage("Caught exception"), e1);
								}
								mvcFactoryClass = Class.forName(className);								
							}
						}
						// Only a public constructor taking no arguments is found by
						// getConstructor, so every concrete factory needs one.
						Class<?>[] constructorArgClasses = new Class[0];
						Constructor<?> mvcFactoryConstructor = mvcFactoryClass.getConstructor(constructorArgClasses);
						Object args[] = new Object[0];
						mvcFactory = (MVCFactory) mvcFactoryConstructor.newInstance(args);
					} catch (Exception e)
					{
						e.printStackTrace();
						logger.error(new ErrorLogMessage("Caught exception creating MVCFactory"), e);
						throw new InternalError("Caught exception creating MVCFactory");
					}
				}
				// Still null here only when no class name was chosen, because a failed
				// construction already threw.
				if (mvcFactory == null)
				{
					throw new InternalError("System type "+osName+" is unknown");
				}
			}
		}
		return mvcFactory;
	}
	
	/**
	 * Calls the protected URLClassLoader.addURL on the system class loader through reflection; if
	 * that loader is not a URLClassLoader, invoke throws and the exception propagates to the
	 * caller.
	 */
	private static void addURLToClassLoader(URL url) throws Exception
	{
	    Class<URLClassLoader> sysclass = URLClassLoader.class;

	    Method method = sysclass.getDeclaredMethod("addURL", new Class[]{java.net.URL.class});
	    method.setAccessible(true);
	    method.invoke(ClassLoader.getSystemClassLoader(), new Object[]{url});		
	}
	public abstract boolean isUiThread();
	public abstract void run();
	public void setBurnSetupModel(BurnSetupModel newBurnSetupModel)
	{
		burnSetupModel = newBurnSetupModel;
	}
	public void setMainViewModel(MainViewModel newMVM)
	{
		mvm = newMVM;
	}
	public abstract UISecurityManager getSecurityManager();
	public abstract void enableMenuBar(boolean enabled);
	public abstract RegistrationInfoEntryViewIF.RegistrationEntryStatus showRegistrationInfoEntryWindow();

	public abstract void showAboutBox();

	public MainViewModel getMainViewModel()
	{
		return mvm;
	}
	
	public MiniStatusDisplayModel getMiniStatusDisplayModel()
	{
		return msdm;
	}

	public void setMiniStatusDisplayModel(MiniStatusDisplayModel msdm)
	{
		this.msdm = msdm;
	}

	public ExecutorControl getExecutorControl()
	{
		return executorControl;
	}

	public void setExecutorControl(ExecutorControl control)
	{
		this.executorControl = control;
	}
	
	public IndelibleVolumeCache getIndelibleVolumeCache()
	{
		return indelibleVolumeCache;
	}

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache)
	{
		this.indelibleVolumeCache = indelibleVolumeCache;
	}

	public void setPreferencesModel(PreferencesModel newModel) 
	{
		preferencesModel = newModel;
	}
	
	public PreferencesModel getPreferencesModel()
	{
		return preferencesModel;
	}
	
	public abstract boolean showNoDefaultDriveDialog();

	public abstract boolean showDefaultSelectorDialog(boolean allowAutoSelect);

	public abstract DefaultSelectionChoice showDefaultSelectedDialog(Volume volume);

	public abstract void showConnectionFailureDialog();

	public abstract void showPreferencesDialog();

	public abstract void showRestoreDialog(RestoreModel restoreModel);
	public abstract void showCompareToDialog();
	public abstract void showCompareResultsDialog();
	
	public abstract boolean showTrialExpiredScreen();
	
	public abstract void showIncorrectPermissionsDialog();

	public enum DefaultSelectionChoice { kAcceptChoice, kLetMeSelect, kDontSelect};

	public void setCompareToModel(CompareToModel compareToModel)
	{
		this.compareToModel = compareToModel;
	}

	public CompareToModel getCompareToModel() 
	{
		return compareToModel;
	}

	public CompareResultsModel getCompareResultsModel()
	{
		return compareResultsModel;
	}
	
	public void setLogFileSelectorModel(LogFileSelectorModel logFileSelectorModel)
	{
	}

	public abstract void showUninstaller();

	public abstract IndelibleVolumeDescriptor showSelectIndelibleVolumeDialog(IndelibleVolumeDescriptor currentSelection);

	public abstract IndelibleVolumeDescriptor showSelectIndelibleCloudVolumeDialog(IndelibleVolumeDescriptor currentSelection);
	
	public abstract void openInLogFileViewer(ClientFile logFile);
	
	public abstract void runOnUIThread(TrappedRunnable runnable);

	public abstract void runOnUIThread(int millisecs, TrappedRunnable runnable);
	
	public abstract void showAddPredefinedSelectorDialog();

	/**
	 * Run a modal dialog box and block until the dialog is dismissed.
	 */
	public abstract DialogReturn runInformationalAlertSheet(String title,
            String message, String defaultButton, String alternateButton, String otherButton, Shell parentShell);

	/**
	 * Runs in a "Yes / No / Ask Again Later" format.
	 */
	public abstract DialogReturn runWarningAlertSheet(String title, String message,
            String defaultButton, String alternateButton,
            String otherButton, String yesButton, Shell parentShell, boolean showCheckbox);

	public abstract DialogReturn runWarningAlertSheet(String title, String message,
            String defaultButton, String alternateButton, String otherButton, 
            Shell parentShell);

	public abstract DialogReturn runWarningAlertSheet(String title, String message,
	        String defaultButton, String alternateButton, Shell parentShell);
	
    public abstract DialogReturn runWarningDialog(String title, String message,
            String defaultButton, String alternateButton, Shell parentShell);

	public abstract DialogReturn runCloneWipeWarningDialog(String title, String message,
	        String defaultButton, String alternateButton, Shell parentShell);

	public abstract void runErrorAlert(String title, String message);

	public abstract void showHelpWindow();

	/**
	 * Uses decimal units with one decimal place: 1,500,000 gives "1.5 MB" and 50 gives "50.0 B",
	 * while values from 100 to 999 already switch to kilobytes, so 500 gives "0.5 KB".
	 */
	public static String getDisplayBytes(double curValue)
	{
		DecimalFormat formatter = new DecimalFormat("0.0");
		
		String curValueString;
		if (curValue >= 1000 * 1000 * 1000)
		{
			curValueString = formatter.format((double) curValue / (1000.0 * 1000.0 * 1000.0))
			+ Internationalization.__(" GB");
		}
		else if (curValue >= 1000 * 1000)
		{
			curValueString = formatter.format((double) curValue / (1000.0 * 1000.0))
			+ Internationalization.__(" MB");
		}
		else if (curValue >= 100)
		{
			curValueString = formatter.format((double) curValue / 1000.0)
			+ Internationalization.__(" KB");
		}
		else
		{
			curValueString = formatter.format(curValue)  + Internationalization.__(" B");
		}
		return curValueString;
	}

	public abstract boolean showScriptEditorDialog(ScriptEditorModel scriptEditorModel);

	/**
	 * The checks run in order and the first one that decides wins. When editing, exitAppPressed
	 * alone decides. When canSwitchSets refuses, quitting stops. During a running operation the
	 * dialog's answer is returned. UI preferences are stored only when none of these applies, and
	 * the mini status model must be set before this is called.
	 */
	public boolean shouldQuit()
	{
		if (isEditing())
		{
			return exitAppPressed();
		}
		if (!canSwitchSets())
			return false;
		if (getMiniStatusDisplayModel().getApplicationStatus() == MiniStatusDisplayModel.ApplicationStatus.kOperationInProgress)
		{
			return showExitingWillNotAbortOperationDialog();
		}
		storeUIPreferences();
		return true;
	}

	public abstract boolean canSwitchSets();

	public abstract boolean exitAppPressed();

	public abstract boolean isEditing();

	public abstract boolean showExitingWillNotAbortOperationDialog();

	public abstract void showConnectionLostWithExecutorDialog();

	public abstract UninstallerModel getUninstallerModel();
	
	/**
	 * Requires executorControl to be set; a RemoteException is logged and turned into an empty
	 * array, so callers see no supported types rather than an error.
	 */
	public DestinationType[] getSupportedDestinationTypes()
	{
		try
		{
			return executorControl.getSupportedDestinationTypes();
		}
		catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return new DestinationType[0];
	}

	/**
	 * The main view is switched to the backup set screen and the schedule tab before the set is
	 * selected, so the selection lands in the view that is showing.
	 */
	public void switchToScheduleViewForSet(ObjectID operationSetID)
	{
		showMainViewScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
		showOperationSetDetailScreen(OperationSetDetailViewIF.DetailView.kScheduleView);
		getMainViewModel().getOperationSetInfoModel().setSelectedSet(operationSetID);
	}

	public abstract void showOperationSetDetailScreen(OperationSetDetailViewIF.DetailView scheduleView);
	public abstract void showMainViewScreen(MainViewIF.MainViewScreen backupSetScreen);
	public abstract void editScheduleForSet(ObjectID operationPlanID, ScheduleEvent selectedEvent);

	public abstract void relaunchApplication();

	public abstract void exitApp(int exitCode);

	public abstract void showCheckForUpdates();

	public abstract FilePath openFileOrDirectory(String dialogTitle, String defaultPath);

	public abstract FilePath openDirectory(String dialogTitle, String defaultPath);

	public abstract FilePath openFile(String dialogTitle, String defaultPath, String fileType);

	public abstract void storeUIPreferences();

	/**
	 * Null gives false, and destination types not handled below count as available. Indelible
	 * destinations start as unavailable, so any RemoteException or IOException leaves the result
	 * false after logging.
	 */
	public boolean destinationIsAvailable(BackupDest dest)
	{
		boolean available = true;
		if (dest == null)
			return false;
		
		// For a local file system destination, check that the root exists
		if (dest instanceof LocalFSBackupDest && !(dest instanceof LocalCDDVDBackupDest))
		{
			ClientFile destRoot = ((LocalFSBackupDest)dest).getDestRoot();
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
			{

				// On Windows the root's existence is checked for the backup set's user rather than
				// the running process.
				available = destRoot.exists(dest.getBackupSetUser());
			}
			else
				available = destRoot.exists();
		}
		// For an Indelible destination, check that its volume can be reached
		if (dest instanceof IndelibleFSBackupDest)
		{
			IndelibleFSBackupDest inDest = (IndelibleFSBackupDest)dest;
			available = false;
			try
			{
				IndelibleFSObjectID volumeID = inDest.getIndelibleFSVolume();
				if (inDest.getIndelibleFSServerID() != null)
				{
					// The server list is fetched on every call; only the per-server volume lists
					// go through the time-limited cache.
					IndelibleFSServerInfo servers[] = getIndelibleVolumeCache().getAvailableServers();
					// The cached array holds the volumes of every available server, and one
					// timestamp covers them all.
					if (descriptors == null || 
							(System.currentTimeMillis() - lastDescriptorUpdateTime) > kDescriptorUpdateTime)
					{
						// Descriptors are only fetched again after kDescriptorUpdateTime to avoid repeated synchronous calls
						ArrayList<IndelibleVolumeDescriptor> allDescriptors = new ArrayList<IndelibleVolumeDescriptor>();
						for (IndelibleFSServerInfo curServer:servers)
							allDescriptors.addAll(Arrays.asList(getIndelibleVolumeCache().getVolumesForServer(curServer.getServerID())));
						descriptors = allDescriptors.toArray(new IndelibleVolumeDescriptor[allDescriptors.size()]);
						// The timestamp is taken after all servers answer, so if one throws, the
						// old array and time stay and the next call tries again. With calls 3
						// seconds apart the array is reused; one more than 10 seconds after the
						// refresh fetches again.
						lastDescriptorUpdateTime = System.currentTimeMillis();
					}
					// Matching is by ObjectID equality, and the loop stops at the first descriptor
					// whose ID equals the destination's volume.
					for (IndelibleVolumeDescriptor curDescriptor:descriptors)
					{
						if (curDescriptor.getObjectID().equals(volumeID))
						{
							available = true;
							break;
						}
					}
				}
				else
				{
					// No server ID: look for the volume among the Indelible Cloud volumes
					if (getIndelibleVolumeCache().indelibleCloudAvailable())
					{
						// The cloud volume list is read fresh from the cache each time, without
						// the descriptor timeout used for servers.
						for (IndelibleVolumeDescriptor curDescriptor:getIndelibleVolumeCache().getIndelibleCloudVolumes())
						{
							if (curDescriptor.getObjectID().equals(volumeID))
							{
								available = true;
								break;
							}
						}
					}
				}
			} catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return available;
	}

	public abstract boolean isRunningModalDialog();

	public abstract void runAfterModalFinished(DeferredEventProcessor deferredEventProcessor);
	
	/**
	 * The user is asked only when the launch-check preference is absent. The answer is stored as
	 * "Y" or "N", SetDefaultDestination is set to "N", and both are written through the executor
	 * before the client preferences are reloaded. A failure while doing so is logged, and a new
	 * update manager is still created.
	 */
	public void setupAutoUpdates()
	{
		try
		{
			// Make sure we have something in the preferences related to updates
			Properties updatePreferences = getExecutorControl().getPreferences();
			String checkForUpdatesValue = updatePreferences.getProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch");
			if (checkForUpdatesValue == null)
			{
				if (showShouldCheckForUpdatesDialog())
					checkForUpdatesValue = "Y";
				else
					checkForUpdatesValue = "N";
				updatePreferences.setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", checkForUpdatesValue);
				updatePreferences.setProperty("com.qualatia.indelible.client.SetDefaultDestination", "N");
				getExecutorControl().updatePreferences(updatePreferences);
				IndelibleClientPreferences.reloadProperties();
			}
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		
		updateManager = new IndelibleUpdateManager();
		updateManager.addPropertyChangeListener(new PropertyChangeListener()
		{
			
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The listener acts only when updateAvailable becomes true, but it removes itself
				// after its first event of any name, so it handles one notification only.
				if (evt.getPropertyName().equals("updateAvailable"))
				{
					if ((Boolean)evt.getNewValue())
					{
						showUpgradeAvailableDialog(doingAutoUpdateCheck);
					}
				}
				updateManager.removePropertyChangeListener(this);
			}
		});
	}

	/**
	 * Needs setupAutoUpdates to have created updateManager first. The check runs in the
	 * background, and a manual check also opens the check window. Any upgrade dialog comes from
	 * the listener set up in setupAutoUpdates.
	 */
	public void checkForUpdates(boolean autoCheck)
	{
		updateManager.checkForUpdateInBackground();
		if (!autoCheck)
			showCheckForUpdates();
	}

	public abstract boolean showShouldCheckForUpdatesDialog();

	public abstract void showUpgradeAvailableDialog(boolean autoCheck);

	public abstract DialogReturn showExportSupportInfoDialog(ExportSupportInfoModel supportInfoModel);
	
	/**
	 * Uses binary units. Below 1024, and for negative sizes, the value is shown in bytes.
	 * Kilobytes use integer division, so 1536 gives "1 KB". MB and GB keep at most one decimal
	 * digit: 1,572,864 gives "1.5 MB" and exactly 2,097,152 gives "2 MB". The MB and GB patterns
	 * are not passed through Internationalization.
	 */
	public String formatFileSize(long size)
	{
		String sizeString;
        if (size < 1024)
            sizeString = MessageFormat.format(Internationalization.__("{0} bytes"), Long.valueOf(size));
        else if (size < (1024 * 1024))
            sizeString = MessageFormat.format(Internationalization.__("{0} KB"), Long.valueOf(size / 1024));
        else if (size < (1024 * 1024 * 1024L))
        {
            double sizeInMB = (double)size / 1024.0 / 1024.0;
            sizeString = MessageFormat.format("{0, number, #.#} MB", sizeInMB);
        }
        else 
        {
            double sizeInGB = (double)size / 1024.0 / 1024.0 / 1024.0;
            sizeString = MessageFormat.format("{0, number, #.#} GB", sizeInGB);
        }
        return sizeString;
	}

	public abstract void showHistoryForStatus(ExecutionPlanStatus status);

	public abstract void switchToOperationSet(String operationSetName);
	
	public abstract boolean operationSetExists(String setName);

	public abstract FilePath getApplicationPath();

}
