/*
 * Keeps the client UI's view of operation sets, execution plans, plan statuses and backup
 * destinations, and announces changes through the property-change and list-data events inherited
 * from ChangeModel. It is a singleton created by initOperationSetManager, and its storage objects
 * and executor control are injected through setters before the caches can load. Server-stored sets
 * are cached and ordered by a comma-separated ID list kept in user preferences, while the built-in
 * sets come from a fixed array of selectors and are cached separately. A background thread polls
 * the execution plan storage every five seconds, and plan statuses reload at most once a second on
 * demand. Destinations are merged from backup sets, a list serialized to a file in the preferences
 * directory, and temporary entries registered when a mounted volume already holds destination
 * info.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.AllCurrentUserDocuments;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.AllCurrentUserDocumentsToCDDVD;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.AllCurrentUserFiles;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.AllNonSystemFilesSelector;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.AllUserFiles;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.CurrentUserMusicToCDDVD;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.CurrentUserPicturesToCDDVD;
import com.qualatia.indelible.client.indelible3ui.operationsetselectors.EntireInternalDriveSelector;
import com.qualatia.indelible.client.mediasets.MediaInfo;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.ChangeModel;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.RepeatingDate;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.event.ListDataEvent;

import org.apache.log4j.Logger;

public class OperationSetManager extends ChangeModel
{
	/**
	 * Property names used for the events this model fires; listeners match on these strings, so
	 * renaming one changes which listeners react.
	 */
	public static final String kDefaultDestinationPropertyName = "defaultDestination";
	public static final String kOperationSetsChangedPropertyName = "operationSetsChanged";
	public static final String kExecutionPlansChangedPropertyName = "executionPlansChanged";
	public static final String kExecutionPlanStatusesChangedPropertyName = "executionPlanStatusesChanged";
	public static final String kOperationSetUpdatedPropertyName = "operationSetUpdated";
	public static final String kDestinationsChangedPropertyName = "destinationsChanged";
	
	private OperationSetStorage oss;
	private ExecutionPlanStorageIF eps;
	private ExecutionPlanStatusStorage epss;
	private PredefinedOperationSetSelector selectors[];
	private Logger logger;
	private BackupDest defaultDestination;;
	/**
	 * Server-stored sets in the user's chosen order (see orderSetCache); the predefined sets are
	 * held in predefinedSetsCache and never appear here, so indexes into this list refer only to
	 * stored sets.
	 */
	private ArrayList<OperationSet> setCache;
	/**
	 * Sets as returned by the storage, in server order; setCache is rebuilt as a copy of this list
	 * and then reordered.
	 */
	private ArrayList<OperationSet> storedSetCache;
	/**
	 * Display info for the user's plans, replaced by loadExecutionPlanCache and handed out as-is
	 * by getExecutionPlansForUser; it stays null until setExecutionPlanStorage has loaded it.
	 */
	private ExecutionPlanDisplayInfo[] userExecutionPlanInfoCache;
	/**
	 * Full plans fetched lazily by retrieveExecutionPlan; it is cleared on every reload of the
	 * display info, so a plan is fetched again after any plan change.
	 */
	private Hashtable<ExecutionPlanID, ExecutionPlan> executionPlanCache;
	/**
	 * Statuses keyed by operation set ID. The map object also serves as the lock for both status
	 * caches, which is why reloads clear and refill it rather than replacing it.
	 */
	private HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>>executionPlanStatusByObjectIDCache;
	/**
	 * Statuses that should be shown to the user and whose tree log file exists on this machine,
	 * rebuilt together with the map.
	 */
	private ExecutionPlanStatus[] executionPlanStatusCache;
	/**
	 * Change time reported by the operation set storage at the last full reload; a later time
	 * triggers a new reload.
	 */
	private long lastChangeTime = 0;
	/**
	 * Change time of the execution plan storage last seen by the polling thread; starting at 0
	 * means the first poll reloads whenever the storage reports a nonzero time.
	 */
	private long lastTime;
	/**
	 * Time of the last query to the operation set storage, used to skip queries made within 2000
	 * ms of each other.
	 */
	private long lastCacheCheckTime = 0;
	private long lastExecutionPlanStatusChangeTime;
	private long lastExecutionPlanStatusCheckTime;
	private ExecutorControl executorControl;
	private ArrayList<BackupDest> tempDestinations;		// These are created on the fly (e.g. by connecting an external drive with an Indelible laydown on it)
	private ArrayList<BackupDest> persistentDestinations;		// These persist across restarts of Indelible
	private LinkedList<ObjectID> operationSetList = new LinkedList<ObjectID>();		// A list of all OperationSetIDs.  This is used for sets stored on the server and doesn't include predefined backup sets
	public static final String kDefaultDestinationFileName = "defaultDestination";
	/**
	 * The single instance; it stays null until initOperationSetManager runs.
	 */
	private static OperationSetManager osm;
	private MessageFormat damagedPlanNameFormatter = new MessageFormat(Internationalization.__("Damaged execution plan {0}"));
	private PredefinedOperationSetInfo[] predefinedSetsCache;
	private MessageFormat immediatePlanDescFormatter = new MessageFormat(Internationalization.__("{0}\nThe plan is executing or waiting to be executed."));
	private MessageFormat scheduledPlanDescFormatter = new MessageFormat(Internationalization.__("{0}\nThe plan is scheduled to be executed "));
	private MessageFormat atScheduledPlanDescFormatter = new MessageFormat(Internationalization.__("{0}\nThe plan is scheduled to be executed at "));
	private MessageFormat nextBackupTimeFormatter = new MessageFormat(Internationalization.__(".\nThe next scheduled execution time is {0, date,EEEE, MMMM d yyyy 'at' h:mm a z}"));
	private MonitoredProperties userPreferences;
	private Thread	epsCheckerThread;
	/**
	 * Replaces the singleton on every call, discarding any earlier instance and its caches; it
	 * must run before getOperationSetManager, which otherwise returns null.
	 */
	public static void initOperationSetManager(CheckCorrectDispatchThread checker)
	{
		osm = new OperationSetManager(checker);
	}
	
	public static OperationSetManager getOperationSetManager()
	{
		return osm;
	}
	/**
	 * Builds the selector array and the polling thread and reads persistent destinations. The
	 * thread is only created here; setExecutionPlanStorage starts it, because polling needs eps to
	 * be set.
	 */
	private OperationSetManager(CheckCorrectDispatchThread checker)
	{
		super(checker);
		logger = Logger.getLogger(getClass());
		ArrayList<PredefinedOperationSetSelector> selectorsList = new ArrayList<PredefinedOperationSetSelector>();
		// Add the "normal" selectors
		selectorsList.add(new EntireInternalDriveSelector(this));
		selectorsList.add(new AllNonSystemFilesSelector(this));
		selectorsList.add(new AllUserFiles(this));
		selectorsList.add(new AllCurrentUserFiles(this));
		selectorsList.add(new AllCurrentUserDocuments(this));
		
		//	Now add the CDDVD selectors if CDDVD destinations are supported
		DestinationType[] supportedTypes = MVCFactory.getMVCFactory().getSupportedDestinationTypes();
		boolean cdDVDSupported = false;
		for (DestinationType checkType:supportedTypes)
		{
			if (checkType == DestinationType.kCDDVDDestination)
				cdDVDSupported = true;
		}
		if (cdDVDSupported)
		{
			// Add the selectors for writing to CDDVD
			selectorsList.add(new AllCurrentUserDocumentsToCDDVD());
			selectorsList.add(new CurrentUserPicturesToCDDVD());
			selectorsList.add(new CurrentUserMusicToCDDVD());
		}

		selectors = new PredefinedOperationSetSelector[selectorsList.size()];
		selectors = selectorsList.toArray(selectors);
		
		epsCheckerThread = new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Poll loop: read the plan storage's change time and, when it differs from
						// the last one seen, reload plan info and fire
						// kExecutionPlansChangedPropertyName.
						while(true)
						{
							try
							{
								// The monitor here is the Runnable itself, not the manager, so
								// wait(5000) acts as a five-second pause between polls; an
								// interrupt is swallowed and polling simply continues.
								synchronized(this)
								{
									// Starting from lastTime means a RemoteException while reading
									// the change time counts as no change, so a storage failure
									// never triggers a reload.
									long changeTime = lastTime;
									try
									{
										changeTime = eps.getLastChangedTime();
									} catch (RemoteException e)
									{
										Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught RemoteException getting last changed time"));
									}
									if (changeTime != lastTime)
									{
										try
										{
											loadExecutionPlanCache();
											firePropertyChange(kExecutionPlansChangedPropertyName, false, true);
										} catch (RemoteException e)
										{
											Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
											
										} catch (IOException e)
										{
											Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

										}
									}
									// Recorded even when the reload failed, so a failed reload is
									// not retried until the storage reports another change.
									lastTime = changeTime;
									wait(5000);
								}
							} catch (InterruptedException e1)
							{
							}
						}
					}
				});
		
		userPreferences = IndelibleClientPreferences.getUserPreferences();
		tempDestinations = new ArrayList<BackupDest>();
		persistentDestinations = new ArrayList<BackupDest>();
		try
		{
			// The file holds the serialized ArrayList written by storePersistentDestinations. A
			// missing file, an object of another type or any read error leaves the empty list
			// created above, and errors are only logged.
			File persistentDestinationsFile = getPersistentDestinationsFile();
			if (persistentDestinationsFile.exists())
			{
				FileInputStream pdis = new FileInputStream(persistentDestinationsFile);
				ObjectInputStream pdos = new ObjectInputStream(pdis);
				Object pdObject = pdos.readObject();
				if (pdObject instanceof ArrayList<?>)
					persistentDestinations = (ArrayList<BackupDest>)pdObject;
			}
		}catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
		}
	}
	
	private File getPersistentDestinationsFile()
	{
		// The persistent destination list lives beside the user preferences in a file named
		// persistent-destinations.
		File returnFile = new File(IndelibleClientPreferences.getUserPreferencesDir(), "persistent-destinations");
		return returnFile;
	}
	
	/**
	 * Swaps the set storage and forces a full reload under the manager's lock. Load errors are
	 * logged, not thrown, and both change events still fire afterwards, outside the lock, so
	 * listeners re-query even after a failed load.
	 */
	public void setOperationSetStorage(OperationSetStorage newOSS)
	{
		synchronized (this)
		{
			this.oss = newOSS;
			try
			{
				loadOperationSetCache(true);
			} catch (RemoteException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception RemoteException"), e);
			} catch (IOException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			} catch (UserNotFoundException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception UserNotFoundException"), e);
			}
		}
		firePropertyChange(kOperationSetsChangedPropertyName, true, false);
		firePropertyChange(kDestinationsChangedPropertyName, false, true);
	}

	/**
	 * Gives the plan cache a fresh table, loads the plan info and starts the polling thread the
	 * first time only. If the initial load throws, the thread is not started until a later call
	 * succeeds.
	 */
	public synchronized void setExecutionPlanStorage(ExecutionPlanStorageIF eps)
	{
		this.eps = eps;
		this.executionPlanCache = new Hashtable<ExecutionPlanID, ExecutionPlan>();
		try
		{
			loadExecutionPlanCache();
			if (!epsCheckerThread.isAlive())
				epsCheckerThread.start();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		}
	}
	
	/**
	 * Creates the status map before the first load; the map must exist because
	 * loadExecutionPlanStatusCache locks on it. The zero initial check time lets this first load
	 * pass the one-second throttle.
	 */
	public void setExecutionPlanStatusStorage(ExecutionPlanStatusStorage epss)
	{
		this.epss = epss;
		this.executionPlanStatusByObjectIDCache = new HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>>();
		try
		{
			loadExecutionPlanStatusCache();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		}
	}

	/**
	 * Takes the default destination from the executor so getDefaultDestination has a value; a
	 * RemoteException leaves the previous default in place.
	 */
	public void setExecutorControl(ExecutorControl executorControl)
	{
		this.executorControl = executorControl;
		try
		{
			defaultDestination = executorControl.getDefaultDestination();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		}
	}
	/**
	 * Checks to see if the name of any cached set equals checkName.  If it does, changes the name to checkName#N (where N is the nth tag)
	 * @param checkName
	 * @return Either checkName or the probably unique tagged name
	 * @throws IOException
	 * @throws RemoteException
	 */
	private String testAndFixConflictedName(String checkName) throws RemoteException, IOException
	{
		// Each clash replaces the candidate with the original name plus the next tag, and the
		// outer loop rescans all sets until a full pass finds no clash. For cached names Docs and
		// Docs#1, checking Docs yields Docs#1 and then Docs#2. Tags are always added to the
		// original name, never stacked, and only stored sets in setCache are compared.
		boolean conflict = false;
		int tagNum = 1;
		String origName = checkName;
		String curName = origName;
		do
		{
			conflict = false;
			for (int curSetNum = 0; curSetNum < setCache.size(); curSetNum++)
			{
				if (setCache.get(curSetNum).getName().equals(curName))
				{
					conflict = true;
					String newName = origName+"#"+tagNum;
					logger.info(new InfoLogMessage("Conflict on name {0} changing to {1}", new Serializable[]{checkName, newName}));
					curName = newName;
					tagNum++;
				}
			}
		}while(conflict);
		return curName;

	}
	/**
	 * Reloads at most every two seconds (unless the storage changed) and returns a new array
	 * holding the same OperationSet objects as the cache.
	 */
	public synchronized OperationSet[] getOperationSets() throws RemoteException, IOException, UserNotFoundException
	{
		loadOperationSetCache(false);
		OperationSet[] returnSets = setCache.toArray(new OperationSet [setCache.size()]);
		return returnSets;
	}
	/**
	 * Rebuilds the ordering list from the user preference. A missing property gives an empty list;
	 * tokens that fail to parse or parse to a non-set ID are dropped silently.
	 */
	private void loadOperationSetList() throws RemoteException, IOException
	{
		operationSetList = new LinkedList<ObjectID>();
		String operationSetListStr = (String) userPreferences.getProperty("com.qualatia.indelible.client.operationSets");
		if (operationSetListStr != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(operationSetListStr, ",");
			while (tokenizer.hasMoreElements())
			{
				String curQBSetIDString = (String) tokenizer.nextToken();
				try
				{
					ObjectID curQBSetOID = ObjectIDFactory.reconstituteFromString(curQBSetIDString);
					if (curQBSetOID instanceof OperationSetID)
					{
						OperationSetID curQBSetID = (OperationSetID)curQBSetOID;
					
						operationSetList.add(curQBSetID);
					}
				} catch (IllegalArgumentException e)
				{
					// Skip IDs that can't be parsed
				} 
			}
		}
	}
	
	/**
	 * Reconciles operationSetList with setCache and then sorts setCache by it. With a list of B
	 * and X and cached sets A and B, X is dropped and A appended, giving B then A; since the list
	 * changed it is written back to preferences. New sets are always appended, so a freshly added
	 * set ends up last.
	 */
	private void orderSetCache()
	{
		boolean changed = false;
		// Drop IDs from the list that are not in setCache
		Iterator<ObjectID> operationSetListIterator = operationSetList.iterator();
		while(operationSetListIterator.hasNext())
		{
			ObjectID checkID = operationSetListIterator.next();
			boolean found = false;
			for (int curSetCacheNum = 0; curSetCacheNum < setCache.size(); curSetCacheNum++)
			{
				if (setCache.get(curSetCacheNum).getOID().equals(checkID))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				operationSetListIterator.remove();
				changed = true;
			}
		}
		// Now add any sets that aren't in the list yet
		for (int curOperationSetNum = 0; curOperationSetNum < setCache.size(); curOperationSetNum++)
		{
			if (!operationSetList.contains(setCache.get(curOperationSetNum).getOID()) )
			{
				operationSetList.add(setCache.get(curOperationSetNum).getOID());
				changed = true;
			}
		}
		if (changed)
			storeOperationSetList();
		// Now order setCache to match the list
		ArrayList<OperationSet> orderedSetCache = new ArrayList<OperationSet>();
		// Each list slot picks its matching cached set; with the list reconciled above, every
		// cached set has exactly one slot, so no set is lost or repeated.
		for (int curSlotNum = 0; curSlotNum < operationSetList.size(); curSlotNum++)
		{
			ObjectID curID = operationSetList.get(curSlotNum);
			for (OperationSet curCachedSet:setCache)
			{
				if (curCachedSet.getOID().equals(curID))
				{
					orderedSetCache.add(curCachedSet);
					break;
				}
			}
		}
		setCache = orderedSetCache;
	}
	
	/**
	 * Joins the IDs with commas in list order and saves them under the same preference key that
	 * loadOperationSetList reads. Preferences are stored and then reloaded; an IOException is
	 * logged and the order lives only in memory until the next successful store.
	 */
	private void storeOperationSetList()
	{
		
		StringBuffer operationSetListStrBuf = new StringBuffer();
		if (operationSetList != null)
		{
			Iterator<ObjectID> operationSetListIterator = operationSetList.iterator();
			while(operationSetListIterator.hasNext())
			{
				OperationSetID curQBSetID = (OperationSetID)operationSetListIterator.next();
				if (operationSetListStrBuf.length() > 0)
					operationSetListStrBuf.append(',');
				operationSetListStrBuf.append(curQBSetID.toString());
			}
		}
		String operationSetListStr = operationSetListStrBuf.toString();
		try
		{
			Properties updatePreferences = IndelibleClientPreferences.getUserPreferences();
			updatePreferences.setProperty("com.qualatia.indelible.client.operationSets", operationSetListStr);
			IndelibleClientPreferences.storeUserPreferences();
			IndelibleClientPreferences.reloadProperties();
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	/**
	 * Runs three stages. Stored sets are refetched when forced, or when more than 2000 ms have
	 * passed since the last check and the storage reports a newer change time. Predefined sets are
	 * recomputed when forced or never computed. setCache is rebuilt whenever it is null. Any stage
	 * that ran reorders setCache. Calls at 0 ms forced, 1500 ms and 2500 ms query the storage at 0
	 * and 2500 only.
	 */
	private void loadOperationSetCache(boolean force) throws RemoteException, IOException, UserNotFoundException
	{
		boolean needsReorder = false;
		{
			if (oss != null)
			{
				// The timestamp is updated before the server call, so a failing call is not
				// retried within the next two seconds.
				if (force || (System.currentTimeMillis() - lastCacheCheckTime) > 2000)
				{
					lastCacheCheckTime = System.currentTimeMillis();

					long curChangeTime = oss.getLastChangedTime();
					if (force || curChangeTime > lastChangeTime)
					{
						storedSetCache = null;
						setCache = null;
						lastChangeTime = oss.getLastChangedTime();
						logger.debug(new DebugLogMessage("Getting stored sets from server"));
						// Each set is fetched one at a time after the listing, so the cost grows
						// with one server round trip per set.
						OperationSetDisplayInfo[] storedSetsInfo = oss.getOperationSetsForUser();
						logger.debug(new DebugLogMessage("Server returned {0} sets", new Integer(storedSetsInfo.length)));
						storedSetCache = new ArrayList<OperationSet>();
						for (int curStoredSetNum = 0; curStoredSetNum < storedSetsInfo.length; curStoredSetNum++)
						{
							logger.debug(new DebugLogMessage("retrieving set {0}", storedSetsInfo[curStoredSetNum].getID()));
							OperationSet curStoredSet = oss.retrieveOperationSet(storedSetsInfo[curStoredSetNum].getID());
							logger.debug(new DebugLogMessage("set retrieved {0}", storedSetsInfo[curStoredSetNum].getID()));
							storedSetCache.add(curStoredSet);
						}
						loadOperationSetList();	// This list may change, need to force a reorder
						needsReorder = true;
					}
				}
			}
			else
			{
				// Without storage no stored sets load; stage three then yields an empty setCache,
				// so counts read as zero instead of failing.
				logger.warn(new WarnLogMessage("OSS is null"));
				needsReorder = true;
			}
		}
		{
			// The selectors run only here, so predefined sets change only on a forced load or
			// after clearDefaultDestination clears the array.
			if (force || predefinedSetsCache == null)
			{
				ArrayList<PredefinedOperationSetInfo> selectorList = new ArrayList<PredefinedOperationSetInfo>();
				logger.debug(new DebugLogMessage("Executing selectors for built in sets - {0} selectors to be executed", new Integer(selectors.length)));
				for (int curSelectorNum = 0; curSelectorNum < selectors.length; curSelectorNum++)
				{
					PredefinedOperationSetSelector curSelector = selectors[curSelectorNum];
					logger.debug(new DebugLogMessage("Executing selector {0}", new Integer(curSelectorNum)));

					PredefinedOperationSetInfo predefinedSetInfo[] = curSelector.selectOperationSets();
					logger.debug(new DebugLogMessage("Adding sets returned (total = {0})", new Integer(predefinedSetInfo.length)));

					for (int curAddInfoNum = 0; curAddInfoNum < predefinedSetInfo.length; curAddInfoNum++)
					{
						selectorList.add(predefinedSetInfo[curAddInfoNum]);
					}
				}
				predefinedSetsCache = new PredefinedOperationSetInfo[selectorList.size()];
				selectorList.toArray(predefinedSetsCache);
				// Clearing setCache makes stage three rebuild it from storedSetCache, so every
				// forced load ends with a fresh, reordered copy.
				setCache = null;
				needsReorder = true;
			}
		}
		{
			if (setCache == null)
			{
				int totalSets = 0;
				if (storedSetCache != null)
				{
					totalSets = storedSetCache.size();
					setCache = new ArrayList<OperationSet>(storedSetCache);
				}						
				else
				{
					totalSets = 0;
					setCache = new ArrayList<OperationSet>();
				}
				needsReorder = true;
			}
		}
		if (needsReorder)
			orderSetCache();
	}
	/**
	 * Refreshes the plan display info and empties the plan cache so later retrieveExecutionPlan
	 * calls fetch current plans; it needs both eps and executionPlanCache to be set.
	 */
	private void loadExecutionPlanCache() throws RemoteException, IOException
	{
		userExecutionPlanInfoCache = eps.getExecutionPlansForUser();
		this.executionPlanCache.clear();
	}
	
	/**
	 * Reloads at most once per second, and only when the status storage's change time differs from
	 * the last one loaded (any difference counts, not only a later time). The event fires on every
	 * call, with the new value saying whether anything was reloaded.
	 */
	private void loadExecutionPlanStatusCache() throws RemoteException, IOException
	{
		boolean changed = false;
		synchronized(executionPlanStatusByObjectIDCache)
		{
			if (System.currentTimeMillis() - lastExecutionPlanStatusCheckTime > 1000)
			{
				long lastChangedTime = epss.getLastChangedTime();
				if (lastExecutionPlanStatusChangeTime != lastChangedTime)
				{
					HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>> newExecutionPlanStatusCache = epss.getStatusesByBackupSet();
					// Clearing and refilling keeps the same map object, which other threads use as
					// the lock for both status caches.
					this.executionPlanStatusByObjectIDCache.clear();
					this.executionPlanStatusByObjectIDCache.putAll(newExecutionPlanStatusCache);
					ArrayList<ExecutionPlanStatus> statusList = new ArrayList<ExecutionPlanStatus>();
					ExecutionPlanStatus[] unfiltered = epss.getStatuses();
					for (ExecutionPlanStatus checkStatus:unfiltered)
					{
						// Statuses flagged not to notify the user, or whose tree log path is null
						// or no longer exists on disk, are left out of the array but stay in the
						// per-set map.
						if (!checkStatus.isDontNotifyUser())
						{
							FilePath checkTreeLogPath = checkStatus.getTreeLogFilePath();
							if (checkTreeLogPath != null)
							{
								File checkTreeLogFile = new File(checkTreeLogPath.toString());
								if (checkTreeLogFile.exists())
									statusList.add(checkStatus);
							}
						}
					}
					executionPlanStatusCache = statusList.toArray(new ExecutionPlanStatus []{});
					lastExecutionPlanStatusChangeTime = lastChangedTime;
					changed = true;
				}
				lastExecutionPlanStatusCheckTime = System.currentTimeMillis();
			}
		}
		firePropertyChange(kExecutionPlanStatusesChangedPropertyName, false, changed);
	}
	
	/**
	 * The ID is used as the key of the per-set map. The result is a new array, empty when the set
	 * has no statuses.
	 */
	public ExecutionPlanStatus[] getStatusesForOperationSet(ObjectID planID) throws RemoteException, IOException
	{
		loadExecutionPlanStatusCache();
		synchronized(executionPlanStatusByObjectIDCache)
		{
			ArrayList<ExecutionPlanStatus> statuses = executionPlanStatusByObjectIDCache.get(planID);
			if (statuses != null)
				return statuses.toArray(new ExecutionPlanStatus[statuses.size()]);
		}
		return new ExecutionPlanStatus[0];
	}
	
	/**
	 * Returns a copy so callers cannot change the cache; it relies on a status load having filled
	 * executionPlanStatusCache.
	 */
	public ExecutionPlanStatus[] getStatuses() throws IOException
	{
		loadExecutionPlanStatusCache();
		ExecutionPlanStatus[] returnList;
		synchronized(executionPlanStatusByObjectIDCache)
		{
			returnList = Arrays.copyOf(executionPlanStatusCache, executionPlanStatusCache.length);
		}
		return returnList;
	}
	
	/**
	 * Does not reload. Each list is cloned so callers can change their lists without touching the
	 * cache, though the status objects themselves are shared.
	 */
	public HashMap<ObjectID, ArrayList<ExecutionPlanStatus>> getStatusesByBackupSet()
	{
		HashMap<ObjectID, ArrayList<ExecutionPlanStatus>> returnSet = new HashMap<ObjectID, ArrayList<ExecutionPlanStatus>>();
		synchronized(executionPlanStatusByObjectIDCache)
		{
			for (Map.Entry<OperationSetID, ArrayList<ExecutionPlanStatus>> curEntry:executionPlanStatusByObjectIDCache.entrySet())
			{
				ArrayList<ExecutionPlanStatus> copyList = (ArrayList<ExecutionPlanStatus>) curEntry.getValue().clone();
				returnSet.put(curEntry.getKey(), copyList);
			}
		}
		return returnSet;
	}
	
	/**
	 * An index at or past the end returns null, and a UserNotFoundException is logged and also
	 * gives null; a negative index makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public synchronized OperationSet getOperationSetAtIndex(int index) throws RemoteException, IOException
	{
		try
		{
			loadOperationSetCache(false);
			if (index >= setCache.size())
				return null;
			return setCache.get(index);
		} catch (UserNotFoundException es)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), es);

			return null;
		}

	}
	
	/**
	 * Load errors are logged and swallowed, so the count falls back to whatever the cache held, or
	 * 0 when it was never built.
	 */
	public synchronized int getNumberOfOperationSets()
	{
		try
		{
			loadOperationSetCache(false);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException es)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), es);
		}
		if (setCache == null)
			return 0;
		return setCache.size();

	}
	
	public synchronized int getNumberOfPredefinedSets()
	{
		try
		{
			loadOperationSetCache(false);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		if (predefinedSetsCache == null)
			return 0;
		return predefinedSetsCache.length;
	}
	
	/**
	 * Returns null only when the selectors never ran; an index out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized PredefinedOperationSetInfo getPredefinedOperationSetAtIndex(int index)
	{
		try
		{
			loadOperationSetCache(false);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		if (predefinedSetsCache == null)
			return null;
		return predefinedSetsCache[index];
	}
	
	/**
	 * Hands back the cached array itself, so the caller and the cache see the same elements.
	 */
	public synchronized PredefinedOperationSetInfo[] getPredefinedOperationSets()
	{
		try
		{
			loadOperationSetCache(false);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		if (predefinedSetsCache == null)
			return null;
		return predefinedSetsCache;
	}

	/**
	 * Convert a BackupDest object from a server 
	 * @return
	 */
	public synchronized BackupDest getDefaultDestination()
	{
		BackupDest returnDest = null;
		try
		{
			// Only a local filesystem destination that is not a CD/DVD is returned, rebuilt from
			// its root through getLocalFSBackupDest; any other type, or no default, gives null,
			// and an InternalError during the rebuild also gives null.
			if (defaultDestination instanceof LocalFSBackupDest && !(defaultDestination instanceof LocalCDDVDBackupDest))
			{
				LocalFSBackupDest localDefault = (LocalFSBackupDest)defaultDestination;
				returnDest = LocalFSBackupDest.getLocalFSBackupDest(localDefault.getRoot());
			}
		} catch (InternalError e)
		{
			
		}
		return returnDest;
	}

	/**
	 * The field is replaced before the executor is told, so if that call throws, the local default
	 * has already changed and no events fire. Otherwise a forced reload re-runs the selectors
	 * before listeners hear of the new default.
	 */
	public synchronized void setDefaultDestination(
			BackupDest newDefaultDestination) throws IOException, UserNotFoundException
			{
		BackupDest oldDefaultDestination = defaultDestination;
		defaultDestination = newDefaultDestination;
		executorControl.setDefaultDestination(newDefaultDestination);
		loadOperationSetCache(true);
		firePropertyChange(this, kDefaultDestinationPropertyName, oldDefaultDestination, defaultDestination);
		firePropertyChange(this, kOperationSetsChangedPropertyName, false, true);
		firePropertyChange(this, kDestinationsChangedPropertyName, false, true);
			}
	
	/**
	 * The executor is cleared first; if it throws, the local default is left as it was. Nulling
	 * the predefined array makes the next load re-run the selectors instead of reloading now.
	 */
	public synchronized void clearDefaultDestination() throws IOException
	{
		executorControl.setDefaultDestination(null);
		
		BackupDest oldDefaultDestination = defaultDestination;
		defaultDestination = null;
		predefinedSetsCache = null;
		firePropertyChange(this, kDefaultDestinationPropertyName, oldDefaultDestination, null);
		firePropertyChange(kOperationSetsChangedPropertyName, false, true);
		firePropertyChange(kDestinationsChangedPropertyName, false, true);	
	}

	public synchronized boolean isSetAtIndexEditable(int selectedSetNum)
	{
		// TODO - Implement this
		return true; 
	}

	/**
	 * A set with no OID and no OID argument counts as new. With an OID the set is stored under
	 * that ID, otherwise updated in place. After a forced reload its position is found with
	 * indexOf, which is -1 if the stored result is not in the cache, and new sets also get an
	 * INTERVAL_ADDED event at that index.
	 */
	public synchronized OperationSet saveSet(OperationSet setToSave, OperationSetID oid) throws RemoteException, IOException, UserNotFoundException
	{
		boolean setAdded = false;
		if (setToSave.getOID() == null && oid == null)
			setAdded = true;
		OperationSet returnSet;
		if (oid != null)
			returnSet = (OperationSet) oss.storeAsID(oid, setToSave);
		else
			returnSet = oss.updateOperationSet(setToSave);
		loadOperationSetCache(true);
		int saveSetIndex = setCache.indexOf(returnSet);
		if (setAdded)
		{
			fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, saveSetIndex, saveSetIndex));
		}
		firePropertyChange(kOperationSetUpdatedPropertyName, null, saveSetIndex);
		firePropertyChange(kDestinationsChangedPropertyName, false, true);
		return returnSet;
	}

	/**
	 * Returns -1 when the source set is not cached. The server makes the copy, the name is
	 * de-conflicted against the cached sets before the reload, and the copy is saved under it;
	 * duplicating Docs as Docs gives Docs#1. The copy's ID is new to the ordering list, so
	 * orderSetCache appends it and the returned size()-1 is its index.
	 */
	public synchronized int duplicateSet(OperationSet setToDuplicate,
			String name) throws RemoteException, IOException, UserNotFoundException
	{
		int setToDuplicateNum = setCache.indexOf(setToDuplicate);
		if (setToDuplicateNum < 0)
			return -1;
		
		OperationSet duplicatedSet = (OperationSet) oss.duplicateOperationSet((OperationSetID) setToDuplicate.getOID());
		
		String deconflictedName = testAndFixConflictedName(name);

		duplicatedSet.setName(deconflictedName);
		oss.updateOperationSet(duplicatedSet);
		loadOperationSetCache(true);
		setChanged(this, true);
		int duplicatedIndex = setCache.indexOf(duplicatedSet);
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, duplicatedIndex, duplicatedIndex));
		firePropertyChange(kOperationSetsChangedPropertyName, true, false);

		firePropertyChange(kDestinationsChangedPropertyName, false, true);
		return setCache.size() - 1;
	}
	
	public synchronized void removeOperationSet(OperationSet operationSetToRemove) throws RemoteException, IOException, UserNotFoundException
	{
		// Only a cached set is removed. Its scheduled plan is deleted first, which fires the
		// plan-change events, then the set itself, and the list event reports the index it held
		// before the reload.
		int removedIndex = setCache.indexOf(operationSetToRemove);
		
		if (removedIndex >= 0)
		{
			ScheduledExecutionPlan removePlan = getSchedulePlanForSet((OperationSetID) operationSetToRemove.getOID());
			if (removePlan != null)
				deleteExecutionPlan((ExecutionPlanID) removePlan.getOID());
			oss.deleteObject(operationSetToRemove.getOID());

			loadOperationSetCache(true);
			if (removedIndex >= 0)
				fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, removedIndex, removedIndex));
			else
				fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0));

			firePropertyChange(kDestinationsChangedPropertyName, false, true);

		}
	}
	
	/**
	 * Unlike removeOperationSet, there is no check that the sets are cached; each set's scheduled
	 * plan and the set are deleted, then one forced reload and a single CONTENTS_CHANGED event
	 * follow.
	 */
	public synchronized void removeOperationSets(OperationSet[] operationSetsToRemove) throws RemoteException, IOException, UserNotFoundException
	{
		for (int removeBackupSetNum = 0; removeBackupSetNum < operationSetsToRemove.length; removeBackupSetNum++)
		{
			OperationSet removeSet = operationSetsToRemove[removeBackupSetNum];
			ScheduledExecutionPlan removePlan = getSchedulePlanForSet((OperationSetID) removeSet.getOID());
			if (removePlan != null)
				deleteExecutionPlan((ExecutionPlanID) removePlan.getOID());
			oss.deleteObject(removeSet.getOID());
		}
		loadOperationSetCache(true);
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0));
	}

	/**
	 * The set is renamed and stored without reloading the cache; the reported index is correct
	 * only when the object passed in is the cached one, otherwise indexOf gives -1.
	 */
	public synchronized void renameSet(OperationSet setToRename, String newName)
			throws RemoteException, IOException
	{
		setToRename.setName(newName);
		oss.updateOperationSet(setToRename);
		firePropertyChange(kOperationSetUpdatedPropertyName, null, setCache.indexOf(setToRename));
		firePropertyChange(kOperationSetsChangedPropertyName, true, false);
	}
	
	/**
	 * moveToIndex is treated as a drop position in the old order, so a forward move is decremented
	 * after the item is removed. For A, B, C, moving 0 to 2 removes A and inserts it at 1, giving
	 * B, A, C; moving 2 to 0 gives C, A, B. Both indexes must be valid positions in
	 * operationSetList.
	 */
	public synchronized void moveOperationSet(int startIndex, int moveToIndex)
	{
		if (startIndex == moveToIndex)
			return;
		ObjectID moveID = operationSetList.get(startIndex);
		if (moveToIndex > 0 && moveToIndex > startIndex)
			moveToIndex--;
		operationSetList.remove(startIndex);
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, startIndex, startIndex));
		operationSetList.add(moveToIndex, moveID);
		// Re-sorting setCache before storing keeps cache indexes aligned with the new list, and
		// the order is saved so it survives a restart.
		orderSetCache();
		storeOperationSetList();
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, moveToIndex, moveToIndex));
		firePropertyChange(kOperationSetsChangedPropertyName, false, true);
	}
	
	
	private boolean changed = false;
	// TODO - change this to use a lock system instead of a simple boolean

    protected synchronized void setChanged(Object source, boolean newChanged)
    {
    	boolean oldChanged = changed;    	
    	changed = newChanged;
    	PropertyChangeEvent changedEvent = new PropertyChangeEvent(source, "changed", new Boolean(!newChanged),
    			new Boolean(newChanged));
    	fireEventOnCorrectThread(changedEvent);

    }

	public synchronized boolean isChanged()
	{
		return changed;
	}

	/**
	 * Joins dates and initiating events with commas. Plain Date objects use SimpleDateFormat's
	 * default pattern, while subclasses such as repeating dates use their own toString. With no
	 * dates, the text starts with at followed by the events, so two events E1 and E2 give at E1,
	 * E2. The next execution time after now is appended when the plan has one.
	 */
	public synchronized String getScheduleLongDescription(ScheduledExecutionPlan curScheduledPlan)
	{
		Date executionDates[] = curScheduledPlan.getExecutionAtDates();
		boolean commaNeeded = false;
		String scheduleDescription = "";
		SimpleDateFormat dateFormatter = new SimpleDateFormat();
		for (int curDateNum = 0; curDateNum < executionDates.length; curDateNum++)
		{
			if (commaNeeded)
				scheduleDescription += ", ";
			commaNeeded = true;
			Date curExecDate = executionDates[curDateNum];
			if (curExecDate.getClass().equals(Date.class))
				scheduleDescription += dateFormatter.format(curExecDate);
			else
				scheduleDescription += curExecDate.toString();
		}
		InitiatorEvent events[] = curScheduledPlan.getInitiatingEvents();
		if (events != null)
		{
			if (executionDates.length == 0)
				scheduleDescription = MessageFormat.format(Internationalization.__("{0}at "), scheduleDescription);
			for (int curEventNum = 0; curEventNum < events.length; curEventNum++)
			{
				if (commaNeeded)
					scheduleDescription += ", ";
				commaNeeded = true;
				scheduleDescription += events[curEventNum];
			}
		}
		Date nextBackupTime = curScheduledPlan.getNextExecutionTime(new Date());
		if (nextBackupTime != null)
			scheduleDescription += nextBackupTimeFormatter.format(new Object[]{nextBackupTime});

		return scheduleDescription;
	}

	/**
	 * Returns null when no scheduled plan exists for the set.
	 */
	public synchronized String getScheduleDescriptionForSet(OperationSetID id) throws RemoteException, IOException
	{
		String returnDescription = null;
		ScheduledExecutionPlan schedulePlan = getSchedulePlanForSet(id);
		if (schedulePlan != null)
			returnDescription = getScheduleDescriptionForPlan(schedulePlan);
		
		return returnDescription;
	}

	/**
	 * Scans the user's plan info, fetching each plan through the cache, and takes the first
	 * scheduled plan whose first action's backup or synchronization set has this ID. A failure
	 * reading one backup set only skips that plan, but any other exception, such as a plan with no
	 * actions, ends the scan and is logged, returning null.
	 */
	public synchronized ScheduledExecutionPlan getSchedulePlanForSet(OperationSetID id) throws RemoteException, IOException
	{
		
		ScheduledExecutionPlan schedulePlan = null;
		try
		{

			ExecutionPlanDisplayInfo info [] = getExecutionPlansForUser();
			for (int curInfoNum = 0; curInfoNum < info.length; curInfoNum ++)
			{
				ExecutionPlan curPlan;
				curPlan = retrieveExecutionPlan(info[curInfoNum].getID());
				if (curPlan instanceof ScheduledExecutionPlan)
				{
					ExecutionAction<?> actions[] = curPlan.listExecutionActions();
					if (actions[0] instanceof BackupExecutionAction)
					{
						try
						{
							// If the backup set can't be retrieved, an exception
							// occurs and this execution plan is skipped
							BackupSet backupSet = ((BackupExecutionAction)actions[0]).getBackupSet();
							if (backupSet != null)
							{
								ObjectID oid = backupSet.getOID();
								if( oid != null && oid.equals(id))
								{
									schedulePlan = (ScheduledExecutionPlan)curPlan;

									break;
								}
							}
						}
						catch(Exception e)
						{
							logger.error("Could not retrieve backupSet");
						}
					}
					if (actions[0] instanceof SynchronizationExecutionAction)
					{
						SynchronizationSet syncSet = ((SynchronizationExecutionAction)actions[0]).getSynchronizationSet();
						ObjectID oid = syncSet != null ? syncSet.getOID() : null;
						if( oid != null && oid.equals(id))
						{
							schedulePlan = (ScheduledExecutionPlan)curPlan;

							break;
						}
					}

				}
			}
		} catch(Exception e)
		{
			logger.error(new ErrorLogMessage("Caught exception in getSchedulePlanForSet"), e);
		} 	
		return schedulePlan;
	}
	
	public synchronized String getScheduleDescriptionForPlanID(ExecutionPlanID planID) throws RemoteException, IOException
	{
		ExecutionPlan curPlan = retrieveExecutionPlan(planID);
		return getScheduleDescriptionForPlan(curPlan);
	}
	/**
	 * Builds a description from the first action's set. A plan with no actions gives the
	 * damaged-plan text with its OID. Immediate plans get the executing-or-waiting wording;
	 * scheduled plans use the at wording when the first date is a fixed date rather than a
	 * RepeatingDate, followed by the long schedule text. Any other plan type gives null.
	 */
	public synchronized String getScheduleDescriptionForPlan(ExecutionPlan curPlan)
					{
			ExecutionAction[] actions = curPlan.listExecutionActions();
			if (actions != null && actions.length > 0)
			{
				String actionLongDescription = null;
				if (actions[0] instanceof BackupExecutionAction)
				{
					BackupExecutionAction curBackupAction = (BackupExecutionAction) actions[0];
				
					BackupSet curBackupSet = curBackupAction.getBackupSet();
					if (curBackupSet != null)
						actionLongDescription = curBackupSet.getLongDescription();
				}
				if (actions[0] instanceof SynchronizationExecutionAction)
				{
					SynchronizationExecutionAction curSyncAction= (SynchronizationExecutionAction)actions[0];
					SynchronizationSet curSyncSet= curSyncAction.getSynchronizationSet();
					if (curSyncSet != null)
						actionLongDescription = curSyncSet.getLongDescription();
				}
				if (curPlan instanceof ImmediateExecutionPlan)
					return immediatePlanDescFormatter.format(new Object[]{actionLongDescription});
				if (curPlan instanceof ScheduledExecutionPlan)
				{
					MessageFormat formatter = scheduledPlanDescFormatter;
					ScheduledExecutionPlan curScheduledPlan = (ScheduledExecutionPlan)curPlan;
					Date executionDates[] = curScheduledPlan.getExecutionAtDates();
					if (executionDates.length > 0 && !(executionDates[0] instanceof RepeatingDate))	// May want to make this some kind of better check in the future, but this will cover executions at a given time
						formatter = atScheduledPlanDescFormatter;
					String planDescription = formatter.format(new Object[]{actionLongDescription});
					String scheduleDescription = getScheduleLongDescription(curScheduledPlan);
					planDescription += scheduleDescription;
					return planDescription;
				}
				return null;
			}
			else
			{
				return damagedPlanNameFormatter.format(new Object[]{curPlan.getOID()});
			}
			}

	/**
	 * The plan is marked ready, given the current user from the security manager as initiator and
	 * stored; the plan cache is not reloaded here, so it shows up once the polling thread sees the
	 * storage's change time move.
	 */
	public synchronized void createImmediateExecutionPlan(String planName, ExecutionAction action, User executeAsUser) throws RemoteException, IOException
	{
		ImmediateExecutionPlan newPlan = eps.createImmediateExecutionPlan();
		if(executeAsUser != null)
			newPlan.setExecuteAsUser(executeAsUser);
		newPlan.setName(planName);
		newPlan.appendExecutionAction(action);
		newPlan.setReadyToExecute(true);
		newPlan.setExecutionInitiatorUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());

		eps.updateExecutionPlan(newPlan, true);
		logger.info(new InfoLogMessage("Queuing plan for immediate execution, plan id = {0}", new Serializable[]{newPlan.getOID()}));
	}

	/**
	 * Each event that is a Date becomes an execution date and each InitiatorEvent an initiating
	 * event; objects of other types are ignored. events must not be null. The plan cache is
	 * reloaded at once and listeners are told.
	 */
	public synchronized void createScheduledExecutionPlan(String planName, ExecutionAction action, User executeAsUser, Object[] events) throws RemoteException, IOException
	{
		ScheduledExecutionPlan newPlan = eps.createScheduledExecutionPlan();
		if(executeAsUser != null)
			newPlan.setExecuteAsUser(executeAsUser);
		newPlan.appendExecutionAction(action);
		for (int curEventNum = 0; curEventNum < events.length; curEventNum++)
		{
			Object event = events[curEventNum];
			if (event instanceof Date)
				newPlan.addExecutionAtDate((Date)event);
			if (event instanceof InitiatorEvent)
				newPlan.addInitiatorEvent((InitiatorEvent) event);
		}
		newPlan.setExecutionInitiatorUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());

		eps.updateExecutionPlan(newPlan, true);
		loadExecutionPlanCache();
		logger.info(new InfoLogMessage("Scheduling plan for execution, plan id = {0}", new Serializable[]{newPlan.getOID()}));
		firePropertyChange(kExecutionPlansChangedPropertyName, false, true);
	}
	
	/**
	 * Plans that are not scheduled are left untouched without an error. The plan object comes from
	 * the cache and is edited in place, then stored, and the reload discards it so the next read
	 * fetches the stored version.
	 */
	public synchronized void changeScheduledPlanEvents(ExecutionPlanID changeID, Object[] events) throws RemoteException, IOException
	{
		ExecutionPlan editPlan = retrieveExecutionPlan(changeID);
		if (editPlan instanceof ScheduledExecutionPlan)
		{
			ScheduledExecutionPlan scheduledPlan = (ScheduledExecutionPlan)editPlan;
			scheduledPlan.clearDatesAndEvents();
			
			for (int curEventNum = 0; curEventNum < events.length; curEventNum++)
			{
				Object event = events[curEventNum];
				if (event instanceof Date)
					scheduledPlan.addExecutionAtDate((Date)event);
				if (event instanceof InitiatorEvent)
				{
					if (event instanceof VolumeMountedEvent)
					{

					}
					scheduledPlan.addInitiatorEvent((InitiatorEvent) event);
				}
			}
			eps.updateExecutionPlan(editPlan, false);
			loadExecutionPlanCache();
			firePropertyChange(kExecutionPlansChangedPropertyName, false, true);
		}
	}

	/**
	 * Serves plans from the cache and fetches missing ones from the storage, keeping them until
	 * the next reload of the plan info.
	 */
	public synchronized ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id) throws RemoteException, IOException
	{
		ExecutionPlan returnPlan = (ExecutionPlan) executionPlanCache.get(id);
		if (returnPlan == null)
		{
			returnPlan = (ExecutionPlan) eps.retrieveExecutionPlan(id);
			executionPlanCache.put(id, returnPlan);
		}
		return returnPlan;
	}

	/**
	 * Returns the cached array without querying the storage; it is null until
	 * setExecutionPlanStorage has loaded it.
	 */
	public synchronized ExecutionPlanDisplayInfo[] getExecutionPlansForUser() throws RemoteException, IOException
	{
		return userExecutionPlanInfoCache;
	}

	public synchronized void deleteExecutionPlan(ExecutionPlanID deleteID) throws RemoteException, IOException
	{
		eps.deleteExecutionPlan(deleteID);
		loadExecutionPlanCache();
		firePropertyChange(kExecutionPlansChangedPropertyName, false, true);
		firePropertyChange(kDestinationsChangedPropertyName, false, true);
	}

	/**
	 * Lists one entry per stored set that has a scheduled plan with a next execution time, sorted
	 * by that time ascending; plans without one are logged and skipped, so the null-as-epoch case
	 * in the comparator does not arise for the listed entries.
	 */
	public ScheduleInfo[] getScheduleInfo() throws RemoteException, IOException, UserNotFoundException
	{
		ArrayList<ScheduleInfo> returnList = new ArrayList<ScheduleInfo>();
		for (OperationSet curSet:getOperationSets())
		{
			OperationSetID curOperationSetID = (OperationSetID)curSet.getOID();
			ScheduledExecutionPlan curSchedulePlan = getSchedulePlanForSet(curOperationSetID);
			if (curSchedulePlan != null)
			{
				ScheduleInfo curInfo = new ScheduleInfo(curSchedulePlan, curOperationSetID);
				if (curInfo.getNextExecutionTime() != null)
				{
					returnList.add(curInfo);
				}
				else
					logger.debug(new DebugLogMessage("Skipping plan {0}, nextExecutionDate is null", new Serializable[]{curInfo.toString()}));
			}
		}
		ScheduleInfo[] returnInfo = new ScheduleInfo[returnList.size()];
		returnInfo = returnList.toArray(returnInfo);
		Arrays.sort(returnInfo, new Comparator<ScheduleInfo>(){

			@Override
			public int compare(ScheduleInfo o1, ScheduleInfo o2)
			{
				Date o1Date = o1.getNextExecutionTime();
				if (o1Date == null)
					o1Date = new Date(0);
				Date o2Date = o2.getNextExecutionTime();
				if (o2Date == null)
					o2Date = new Date(0);
				return o1Date.compareTo(o2Date);
			}});
		return returnInfo;
	}

	/**
	 * Merges destinations in a fixed order: those of backup sets in set order, then persistent
	 * ones, then temporary ones, skipping any already present by equals. A destination used by two
	 * sets and also saved as persistent appears once, at the first set's position.
	 */
	public BackupDest[] getDestinations() throws RemoteException, IOException, UserNotFoundException
	{
		ArrayList<BackupDest> backupDestList = new ArrayList<BackupDest>();
		for (OperationSet curOperationSet:getOperationSets())
		{
			if (curOperationSet instanceof BackupSet)
			{
				BackupDest[] addDests = ((BackupSet)curOperationSet).getBackupDestinations();
				for(BackupDest addDest:addDests)
				{
					if (!backupDestList.contains(addDest))
					{
						backupDestList.add(addDest);
					}
				}
			}
		}
		addAllNotPresent(backupDestList, persistentDestinations);
		addAllNotPresent(backupDestList, tempDestinations);
		BackupDest returnList[] = new BackupDest[backupDestList.size()];
		returnList = backupDestList.toArray(returnList);
		return returnList;
	}

	/**
	 * Appends each entry not already present; since destList grows as it goes, duplicates inside
	 * addList are also dropped.
	 */
	void addAllNotPresent(ArrayList<BackupDest> destList, ArrayList<BackupDest> addList)
	{
		for(BackupDest addDest:addList)
		{
			if (!destList.contains(addDest))
			{
				destList.add(addDest);
			}
		}
	}
	/**
	 * Reads the per-set status map without reloading it, so the result reflects the last status
	 * load. Among the backup sets that use this destination it returns the latest plan finish
	 * time, or null if no status has one.
	 */
	public Date getLastBackupTimeForDestination(BackupDest dest) throws RemoteException, IOException, UserNotFoundException
	{
		Date returnDate = null;
		for (OperationSet curOperationSet:getOperationSets())
		{
			if (curOperationSet instanceof BackupSet)
			{
				for (BackupDest checkDest:(BackupDest[])((BackupSet)curOperationSet).getBackupDestinations())
				{
					if (checkDest.equals(dest))
					{
						ArrayList<ExecutionPlanStatus> statuses = executionPlanStatusByObjectIDCache.get(curOperationSet.getOID());
						if (statuses != null)
						{
							for (ExecutionPlanStatus curStatus:statuses)
							{
								Date planFinishedDate = curStatus.getPlanFinished();
								if(planFinishedDate != null && (returnDate == null || planFinishedDate.after(returnDate)))
									returnDate = planFinishedDate;
							}
						}
					}
				}
			}
		}
		return returnDate;
	}

	/**
	 * A null destination gives an empty array; otherwise backup sets are matched by equals on
	 * their destinations, in cache order.
	 */
	public OperationSet[] getOperationSetsForDestination(BackupDest dest) throws RemoteException, IOException, UserNotFoundException
	{
		ArrayList<OperationSet> operationSetList = new ArrayList<OperationSet>();
		if (dest != null)
		{
			for (OperationSet curOperationSet:getOperationSets())
			{
				if (curOperationSet instanceof BackupSet)
				{
					for (BackupDest checkDest:(BackupDest[])((BackupSet)curOperationSet).getBackupDestinations())
					{
						if (checkDest.equals(dest))
						{
							operationSetList.add(curOperationSet);
						}
					}
				}
			}
		}
		OperationSet[] returnList = new OperationSet[operationSetList.size()];
		returnList = operationSetList.toArray(returnList);
		return returnList;
	}
	
	public int getIndexForSet(OperationSet newSet)
	{
		return setCache.indexOf(newSet);
	}

	/**
	 * Skips adding when an existing local destination has the same root, or a CD/DVD destination
	 * has used media with the directory's name. The one exception is a persistent request matching
	 * a temporary entry: for a local root the scan stops and a persistent entry is added; for
	 * media only that match is passed over and the scan goes on.
	 */
	public void addDirectoryAsDestination(ClientFile directory, boolean persistent)
			throws IOException, UserNotFoundException
	{
		BackupDest[] checkDest = getDestinations();
		for (BackupDest curCheckDest:checkDest)
		{
			if (curCheckDest instanceof LocalFSBackupDest)
			{
				ClientFile root = ((LocalFSBackupDest)curCheckDest).getRoot();
				if (root != null && root.equals(directory))
				{
					if (persistent && isTemporaryDestination(curCheckDest))
						break;
					return;
				}
			}
			if (curCheckDest instanceof LocalCDDVDBackupDest)
			{
				//TODO - this is a bit crude for checking if a CDDVD is already being used
				MediaSet checkSet = ((LocalCDDVDBackupDest)curCheckDest).getMediaSet();
				for (Iterator<MediaInfo> checkIterator = checkSet.getUsedMediaIterator(); checkIterator.hasNext();)
				{
					MediaInfo curCheckMediaInfo = (MediaInfo) checkIterator.next();
					if (curCheckMediaInfo.getMediaName().equals(directory.getName()))
					{
						if (persistent && isTemporaryDestination(curCheckDest))
							continue;
						return;
					}
				}
			}
		}
		LocalFSBackupDest addDest = LocalFSBackupDest.getLocalFSBackupDest(directory);
		addDest.readInfo();
		ArrayList<BackupDest> addList;
		if (persistent)
			addList = persistentDestinations;
		else
			addList = tempDestinations;
		// The lock here is the chosen list, not the manager, because this method is not
		// synchronized.
		synchronized(addList)
		{
			addList.add(addDest);
		}
		
		try
		{
			// Only persistent additions rewrite the file; a write failure is logged and the entry
			// stays in memory until the next successful write.
			if (persistent)
				storePersistentDestinations();
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		firePropertyChange(kDestinationsChangedPropertyName, false, true);
	}

	/**
	 * Overwrites the file with the whole list in a single serialized object, the same form the
	 * constructor reads back.
	 */
	private void storePersistentDestinations() throws FileNotFoundException, IOException
	{
		File persistentDestinationsFile = getPersistentDestinationsFile();
		FileOutputStream pdof = new FileOutputStream(persistentDestinationsFile);
		ObjectOutputStream pdoo = new ObjectOutputStream(pdof);
		pdoo.writeObject(persistentDestinations);
		pdoo.close();
	}

	/**
	 * Removes the destination from both lists and rewrites the file only when it was persistent;
	 * the change event fires even if it was in neither list.
	 */
	public synchronized void removeDestination(BackupDest removeDestination)
	{
		if (persistentDestinations.contains(removeDestination))
		{
			persistentDestinations.remove(removeDestination);
			try
			{
				storePersistentDestinations();
			} catch (FileNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

			}

		}
		if (tempDestinations.contains(removeDestination))
			tempDestinations.remove(removeDestination);
		firePropertyChange(kDestinationsChangedPropertyName, false, true);
	}
	
	/**
	 * A mounted volume whose root already holds destination info is registered as a temporary
	 * destination; errors are logged, not thrown.
	 */
	public void checkVolumeAddedForDestination(Volume volumeToCheck)
	{
		try
		{
			ClientFile rootToCheck = volumeToCheck.getRoot();
			LocalFSBackupDest checkDest = LocalFSBackupDest.getLocalFSBackupDest(rootToCheck);
			if (checkDest.hasInfo())
				addDirectoryAsDestination(rootToCheck, false);		
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

		}
	}
	
	/**
	 * True only for destinations added as temporary, such as a mounted volume found by
	 * checkVolumeAddedForDestination.
	 */
	public boolean isTemporaryDestination(BackupDest checkDest)
	{
		return tempDestinations.contains(checkDest);
	}
}
