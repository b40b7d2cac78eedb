/*
 * Backs the detail view of one backup destination: it opens a restore session for the chosen
 * destination through the executor control and answers browse, version, include/exclude, history
 * and pass-phrase requests from that session. setDestination resets the per-destination caches and
 * calls updateDestination. That method picks a working destination (for a CD/DVD set, the newest
 * mounted disc marked as last volume), starts a session, selects the newest version when
 * versioned, loads the inventory and fires the destination property. Listeners registered in the
 * constructor run that refresh again when operation sets, plan statuses or mounted volumes change.
 * Path queries are turned into source-relative paths before they reach the session or the rules.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ExecutorStatusMonitor;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.swt.SWTMVCFactory;
import com.qualatia.indelible.client.mediasets.MediaInfo;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.DiscInfo;
import com.qualatia.indelible.server.RemoteRestoreFileDescriptor;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.IncludeExcludeRule;
import com.qualatia.util.rules.RuleMatch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Implements ExecutorStatusMonitor so the executor can push engine state changes; these decide
 * when the history list is reloaded.
 */
public class DestinationDetailModel extends IndelibleChangeModel implements ExecutorStatusMonitor
{
	/**
	 * Property names passed to firePropertyChange; views subscribe to them by these exact strings.
	 */
	public static final String kDestinationPropertyName = "destination";
	public static final String kIncludeExcludePropertyName = "includeExclude";
	public static final String kOperationSetsForDestinationChangedPropertyName = "operationSetsForDestination";

	private BackupDest destination;
	/**
	 * False only when a CD/DVD destination has no usable disc mounted and no session is kept from
	 * before.
	 */
	private boolean mediaPresent;
	private ExecutorControl executorControl;
	/**
	 * server and session are replaced together and both set to null after a failed refresh;
	 * getRoot and the browse methods read session.
	 */
	private RemoteRestoreServer server;
	private RemoteRestoreSession session;
	/**
	 * Built lazily by getRoot; setting it to null forces a rebuild from the current session.
	 */
	private RestoreItemRoot root;
	/**
	 * One entry per source shown in the tree, keyed by source. setDestination clears it and
	 * updateDestination refills it only when a root could be built.
	 */
	private HashMap<BackupSrc, SourceIncludeExclude> includeExcludeRuleMap;
	private HistoryModel historyModel = new HistoryModel();
	private DestinationManageModel manageModel;
	private OperationSetManager osm = OperationSetManager.getOperationSetManager();
	/**
	 * Cache for getOperationSetsForDestination; null means fetch again on the next call.
	 */
	private OperationSet [] operationSetsForDestination;
	private InventoryParseProgressModel ippm;
	/**
	 * Equals destination, except for CD/DVD sets, where it is the file system destination on the
	 * newest mounted disc.
	 */
	private BackupDest workDestination;
	/**
	 * Last status given to setExecutorStatus, used to detect a transition into idle.
	 */
	private EngineStatus oldExecutorStatus;
	public static final String kSelectedVersion = "selectedVersion"; //$NON-NLS-1$
	private Date selectedVersion;
	private PassPhraseChangeModel passPhraseChangeModel;
	/**
	 * Registers listeners on the shared operation set manager and volume manager, then creates the
	 * helper models.
	 */
	public DestinationDetailModel()
	{
		osm.addPropertyChangeListener("operationSetsChanged", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				operationSetsChanged();
			}});
		osm.addPropertyChangeListener("executionPlanStatusesChanged", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				// Plan status changes refresh only versioned destinations, and pass false so the
				// current server is not closed before media is checked.
				if (destination == null)
					return;
				if (destination.getOptions().isVersioned())
				{
					updateDestination(false);
				}
			}});
        manageModel = new DestinationManageModel(this);
        VolumeManager volumeManager = SystemInfo.getSystemInfo().getVolumeManager();
        volumeManager.addPropertyChangeListener("volumeAdded", new PropertyChangeListener(){
            @Override
            public void propertyChange(final PropertyChangeEvent evt) 
            {
                // Volume events may come from another thread, so the check is queued on the UI
                // thread, where updateDestination and property events run.
                SWTMVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){
                    @Override
                    protected void runTrapped() throws Exception 
                    {
                    	checkVolumeAdded((Volume)evt.getNewValue());
                    }});
            }});
        volumeManager.addPropertyChangeListener("volumeRemoved", new PropertyChangeListener(){
            @Override
            public void propertyChange(final PropertyChangeEvent evt) 
            {
                SWTMVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){
                    @Override
                    protected void runTrapped() throws Exception 
                    {
                    	checkVolumeRemoved((Volume)evt.getNewValue());
                    }});
            }});
		ippm = new InventoryParseProgressModel();
		includeExcludeRuleMap = new HashMap<BackupSrc, SourceIncludeExclude>();
	}

	/**
	 * @param executorControl the executorControl to set
	 */
	public void setExecutorControl(ExecutorControl executorControl) 
	{
		this.executorControl = executorControl;
        manageModel.setExecutorControl(executorControl);
	}
	
	/**
	 * Compares by reference. Passing the same object again keeps the open server until media is
	 * confirmed, but still drops the cached operation sets and the rule map, which
	 * updateDestination then rebuilds.
	 */
	public void setDestination(BackupDest destination)
	{
		boolean newDestination = false;
		if (this.destination != destination)
		{
			newDestination = true;
		}
		this.destination = destination;
		operationSetsForDestination = null;
		includeExcludeRuleMap.clear();
		updateDestination(newDestination);
	}
	
	/**
	 * Pairs a used medium of a media set with the mounted volume of the same name. Ordering is
	 * left to the media set's comparison of the two MediaInfo, so after an ascending sort the
	 * medium that set ranks highest is last.
	 */
	private class MediaVolumeInfo implements Comparable<MediaVolumeInfo>
	{
		MediaSet mediaSet;
		MediaInfo mediaInfo;
		Volume volume;
		
		public MediaVolumeInfo(MediaSet mediaSet, MediaInfo mediaInfo,
				Volume volume) {
			this.volume = volume;
			this.mediaInfo = mediaInfo;
			this.mediaSet = mediaSet;
		}

		public int compareTo(MediaVolumeInfo o) {
			return mediaSet.compareTo(mediaInfo, o.mediaInfo);
		}
	}
	
	/**
	 * Reloads the session for the current destination. The old server is closed at once when the
	 * destination object changed. Otherwise it is closed and replaced when media is present.
	 */
	private void updateDestination(boolean newDestination)
	{
		try
		{
			// A different destination object drops the old server at once, so a missing disc
			// cannot leave the old destination's session on display.
			if (newDestination)
			{
				if (server != null)
				{
					try
					{
						server.close();
					}
					catch (Throwable t)
					{
						logger.error(new ErrorLogMessage("Caught exception trying to close server"), t);
					}
					server = null;
					session = null;
				}
			}
			if (destination != null)
			{
				// Default for non-removable destinations; only the CD/DVD branch replaces it.
				workDestination = destination;
				InventoryID tempInventoryID = null;
				mediaPresent = true;
				if (destination instanceof LocalCDDVDBackupDest)
				{
					LocalCDDVDBackupDest cdDVDDestination = (LocalCDDVDBackupDest)destination;
					Volume [] volumes = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();
					MediaSet requiredMediaSet = cdDVDDestination.getMediaSet();
					Iterator<MediaInfo> mediaInfoIterator = requiredMediaSet.getUsedMediaIterator();
					ArrayList<MediaVolumeInfo> presentMedia = new ArrayList<MediaVolumeInfo>(); 
					// Checks every used medium against every mounted volume by volume name. A
					// match counts only when the disc info on that volume says it is the last
					// volume; an IOException while reading the disc info skips that volume.
					while (mediaInfoIterator.hasNext())
					{
						MediaInfo curInfo = mediaInfoIterator.next();
						String checkInfoMediaName = curInfo.getMediaName();
						for (Volume checkVolume:volumes)
						{
							if (checkVolume.getVolumeName().equals(checkInfoMediaName))
							{
								LocalFSBackupDest checkDest = LocalFSBackupDest.getLocalFSBackupDest(checkVolume.getRoot());
								try 
								{
									DiscInfo checkDiscInfo = checkDest.loadDiscInfo(null);
									if (checkDiscInfo.isLastVolume())
									{
										presentMedia.add(new MediaVolumeInfo(requiredMediaSet, curInfo, checkVolume));
									}
								} 
								catch (IOException e) 
								{
									// Probably the media isn't present right now
								}
							}
						}
					}
					// Example: the same destination with a session already open and the disc
					// ejected returns here, so the old tree, rules and history stay as they were
					// and no event is fired. A new destination with no disc sets mediaPresent to
					// false and carries on without a server.
					if (presentMedia.size() == 0)
					{
						// Can't update any until the latest destination is present
						if (server == null || newDestination)
							mediaPresent = false;
						else
							return;			// Don't change anything
					}
					else
					{
						// Ascending sort, so the last element is the medium the media set ranks
						// latest.
						Collections.sort(presentMedia);
						MediaVolumeInfo latestVolume = presentMedia.get(presentMedia.size() - 1);
						workDestination = LocalFSBackupDest.getLocalFSBackupDest(latestVolume.volume.getRoot());
						if (workDestination instanceof LocalFSBackupDest)
						{
							((LocalFSBackupDest)workDestination).readInfo();
						}
					}
				}
				if (mediaPresent)
				{
					if (server != null)
					{
						try
						{
							server.close();
						}
						catch (Throwable t)
						{
							logger.error(new ErrorLogMessage("Caught exception trying to close server"), t);
						}
					}
					// Opens the server on the working destination, so a CD/DVD set is read from
					// its newest mounted disc.
					server = executorControl.getRemoteBackupServer(workDestination, tempInventoryID, false);
					session = server.startRestoreSession();
					// Sets the session's trash can user to the current system user.
					session.setTrashCanUser(SystemInfo.getSystemInfo().getUser());
					if (workDestination.getOptions().isVersioned())
					{
						// Collects versions from every source at the root path and sorts them by
						// date with the newest last. Example: versions dated March and May give
						// May as the selected version. With no versions, the current time is used
						// instead.
						ArrayList<VersionInfo> allVersions = new ArrayList<VersionInfo>();
						for (BackupSrc curSource:session.getSources())
						{
							VersionInfo [] versionsForSource = session.listVersionsForSource(curSource, FilePath.getFilePath("/"));
							for (VersionInfo curVersion:versionsForSource)
								allVersions.add(curVersion);
						}
						Collections.sort(allVersions, new Comparator<VersionInfo>(){
							public int compare(VersionInfo o1, VersionInfo o2)
							{
								return o1.getVersionDate().compareTo(o2.getVersionDate());
							}
							
						});
						if (allVersions.size() > 0)
						{
							VersionInfo latestVersion = allVersions.get(allVersions.size() - 1);
							selectedVersion = latestVersion.getVersionDate();
							session.setVersionTime(selectedVersion, 0);	// Start with the latest version by default
						}
						else
						{
							session.setVersionTime(new Date(), 0);	// Start with the latest version by default - no versions available
						}
					}
					// Hands the session to the progress model before loadInventory starts, so
					// parsing progress can be reported for this load.
					ippm.setRemoteRestoreSession(session);
					session.loadInventory();
				}
			}
			// History is reloaded even when no media is present, since it comes from stored plan
			// statuses and not from the session.
			historyModel.setStatuses(getStatusesForDestination());
			// Clearing the field makes getRoot build a new tree from the new session; the local
			// variable below shadows the field. Without a session the root stays null and the rule
			// map stays empty.
			root = null;
			RestoreItemInfo root = getRoot();
			if (root != null)
			{
				try
				{
					BackupSrc [] sources = getSources();
					for (BackupSrc curSrc:sources)
					{
						// Adds one rule holder per source returned by getSources, which also
						// covers sources named only by backup sets.
						SourceIncludeExclude includeExclude = new SourceIncludeExclude(curSrc);
						includeExcludeRuleMap.put(curSrc, includeExclude);
					}
				}
				catch(IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			// The manage model and the destination event run after a refresh that succeeded or
			// found no media.
			manageModel.setBackupDest(destination);
			firePropertyChange(kDestinationPropertyName, false, true);
		}
		catch (final Throwable t)
		{
			// Any failure closes the server and sets server and session to null, so the browse
			// methods see no session instead of a broken one.
			try
			{
				if (server != null)
					server.close();
			}
			catch (Throwable t1)
			{
				logger.error(new ErrorLogMessage("Caught exception trying to close server"), t1);
			}
			server = null;
			session = null;
			MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

				@Override
				protected void runTrapped() throws Exception 
				{
					// Falls back to the exception class name when the message is null or empty.
					String message = t.getMessage();
					if (message == null || message.length() == 0)
						message = t.getClass().getName();
					// Alert the user only if the destination isn't versioned
					// or a versioned destination already has a backup
					if ((destination.getOptions().isVersioned() &&
							destination.getBackupDate() != null) ||
						!destination.getOptions().isVersioned())
						MVCFactory.getMVCFactory().runErrorAlert(Internationalization.__("Could not load destination info"), //$NON-NLS-1$
							MessageFormat.format(Internationalization.__("Could not load destination info.\nError:{0}"), //$NON-NLS-1$
									message)); 
				}});
		}
	}
	
	public BackupDest getDestination()
	{
		return destination;
	}

	/**
	 * For CD/DVD sets this is the destination on the mounted disc, not the set itself.
	 */
	public BackupDest getWorkDestination()
	{
		return workDestination;
	}

	/**
	 * Builds the tree only when a session exists. An IOException from getSources is logged, root
	 * stays null, and the next call tries again.
	 */
	public RestoreItemInfo getRoot() 
	{
		if (session != null && root == null)
		{
			try
			{
				BackupSrc [] sources = getSources();
				root = new RestoreItemRoot(session, sources, this);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return root;
	}

	/**
	 * Needs an open session. Returns the session's sources in order, then adds each backup set
	 * source that sourceInList does not find already.
	 */
	public BackupSrc[] getSources() throws IOException {
		BackupSrc [] sources = session.getSources();
		// Add in any backup sources associated with operation sets
		OperationSet [] operationSets = getOperationSetsForDestination();
		ArrayList<BackupSrc> returnList = new ArrayList<BackupSrc>();
		for (BackupSrc addSource:sources)
		{
			returnList.add(addSource);
		}
		for (OperationSet checkSet:operationSets)
		{
			if (checkSet instanceof BackupSet)
			{
				BackupSet checkBackupSet = (BackupSet)checkSet;
				BackupSrc [] addSources = checkBackupSet.getBackupSrcs();
				for (BackupSrc addSource:addSources)
				{
					if (!sourceInList(returnList, addSource))
						returnList.add(addSource);
				}
			}
		}
		BackupSrc [] returnSources = returnList.toArray(new BackupSrc[returnList.size()]);
		return returnSources;
	}


	/**
	 * Matches by equality, or by root name when either root path has exactly two components.
	 * Example: a listed source whose two-component root ends in Data and a checked source with a
	 * longer root that also ends in Data count as one. A checked source with a null root path
	 * always returns false.
	 */
	private boolean sourceInList(ArrayList<BackupSrc> checkList, BackupSrc checkSource) 
	{
		FilePath backupSrcRootPath = checkSource.getBackupSrcRootPath();
		if (backupSrcRootPath != null)
		{
			// If either root path has two components, sources with the same root name are treated as the same
			boolean checkSourceForShortPathMatch = backupSrcRootPath.getNumComponents() == 2;
			for (BackupSrc curListSource:checkList)
			{
				if (curListSource.equals(checkSource))
					return true;
				FilePath checkBackupSrcRootPath = curListSource.getBackupSrcRootPath();
				if (checkBackupSrcRootPath != null)
				{
					boolean checkListSourceForShortPathMatch = checkBackupSrcRootPath.getNumComponents() == 2;
					if (checkSourceForShortPathMatch || checkListSourceForShortPathMatch)
						if (checkBackupSrcRootPath.getName().equals(backupSrcRootPath.getName()))
							return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Lists versions for the whole source, asked at the root path.
	 */
	public VersionInfo [] getVersionsForSource(BackupSrc source) throws RemoteException, IOException
	{
		
		return session.listVersionsForSource(source, FilePath.getFilePath("/")); //$NON-NLS-1$
	}
	
	/**
	 * Uses the child's path as it stands, with no source-relative conversion.
	 */
	public VersionInfo [] getVersionsForItem(RestoreItemChild selectedItemInfo) throws IOException
	{
		BackupSrc source = selectedItemInfo.getSource();
		FilePath path = selectedItemInfo.getPath();
		return session.listVersionsForSource(source, path);
	}
	
	/**
	 * Unlike the overload above, converts the item's full path to source-relative before asking
	 * the session.
	 */
	public VersionInfo [] getVersionsForItem(RestoreItem selectedItem) throws IOException
	{
		FilePath path = getSourceRelativePath(selectedItem.getSource(), selectedItem.getPath());
		return session.listVersionsForSource(selectedItem.getSource(), path);
	}

	/**
	 * Returns null when the session has no root for the source; otherwise looks up the
	 * source-relative path under that root.
	 */
	RemoteRestoreFileDescriptor itemForPath(BackupSrc source, FilePath path) throws RemoteException, IOException
	{
		RemoteRestoreFileDescriptor root = session.getRootForSource(source);
		if (root != null)
		{
			path = getSourceRelativePath(source, path);
			return root.getChild(path);
		} 	
		return null;
	}

	/**
	 * Returns child names sorted, or an empty array when the source has no root in the session.
	 */
	public String[] list(BackupSrc source, FilePath path) throws IOException 
	{
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
		{

			String [] returnList = item.list();
			Arrays.sort(returnList);
			return returnList;
		}
		return new String[0];
	}

	public int getNumChildren(BackupSrc source, FilePath path) throws IOException
	{
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
			return item.getNumChildren();
		return 0;
	}
	
	/**
	 * When the session has no root for the source, falls back to the live file under the source
	 * root, using the path as given.
	 */
	public boolean isDirectory(BackupSrc source, FilePath path) throws IOException {
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
			return item.isDirectory();
		else
		{
			ClientFile localFile = source.getBackupSrcRoot().getChild(path);
			if (localFile != null)
				return localFile.isDirectory();
		}
		return false;
	}

	/**
	 * Same fallback as isDirectory: session metadata first, then the live local file; null when
	 * neither exists.
	 */
	public ClientFileMetaData getMetaData(BackupSrc source, FilePath path) throws IOException {
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
			return item.getMetaData();
		else
		{
			ClientFile localFile = source.getBackupSrcRoot().getChild(path);
			if (localFile != null)
				return localFile.getMetaData();
		}
		return null;
	}

	/**
	 * Empty array, not null, when the source has no root in the session.
	 */
	public VersionInfo[] getVersions(BackupSrc source, FilePath path) throws RemoteException, IOException {
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
			return item.getVersions();
		return new VersionInfo [0];
		
	}

	/**
	 * The returned item keeps the full path, not the source-relative one; returns null when the
	 * source has no root in the session.
	 */
	public RestoreItemInfo getChild(BackupSrc source, FilePath parentPath,
			String childName) throws RemoteException, IOException {
		FilePath path = parentPath.getChild(childName);
		RemoteRestoreFileDescriptor item = itemForPath(source, path);
		if (item != null)
			return new RestoreItem(source, path, this);
		return null;
	}

	/**
	 * Zero when no destination is set.
	 */
	public long getTotalSpace() 
	{
		if (destination != null)
		{
			return destination.getTotalSpace();
		}
		return 0;
	}
	
	public long getFreeSpace()
	{
		if (destination != null)
			return destination.getFreeSpace();
		return 0;
	}

	/**
	 * Null for a source with no rule holder, such as before a root was built.
	 */
	public IncludeExcludeRule getIncludeExcludeRule(BackupSrc source) 
	{
		SourceIncludeExclude sourceIncludeExclude = includeExcludeRuleMap.get(source);
		IncludeExcludeRule returnRule = null;
		if (sourceIncludeExclude != null)
		{
			returnRule = sourceIncludeExclude.getRule();
		}
		return returnRule;
	}

	public boolean showFreeSpace()
	{
		if (destination != null)
			return destination.freeSpaceAvailable();
		return false;
	}

	/**
	 * Both plain versioned and versioned removable destinations count.
	 */
	public boolean hasVersions() 
	{
		if (destination != null && (destination.getOptions().isVersioned() || destination.getOptions().isVersionedRemovableDest()))
			return true;
		return false;
	}

	/**
	 * The source root answers from the source's selected flag. Deeper paths are matched by the
	 * rule against the string form of the source-relative path. Unknown sources give no match.
	 */
	public RuleMatch matchesRule(BackupSrc source, FilePath path) 
	{
		SourceIncludeExclude sourceIncludeExclude = includeExcludeRuleMap.get(source);
		path = getSourceRelativePath(source, path);
		if (sourceIncludeExclude != null)
		{
			if (!path.isRoot())
				return sourceIncludeExclude.getRule().matchesRule(path.toString());
			if (sourceIncludeExclude.isSelected())
				return RuleMatch.kFileMatches;
			else
				return RuleMatch.kNoMatch;
		}
		return RuleMatch.kNoMatch;
	}

	/**
	 * Ignored for sources without a rule holder; the includeExclude event fires only when a rule
	 * was changed.
	 */
	public void includeExclude(BackupSrc source, FilePath path, boolean selected) 
	{
		SourceIncludeExclude sourceIncludeExclude = includeExcludeRuleMap.get(source);
		if (sourceIncludeExclude != null)
		{
			path = getSourceRelativePath(source, path);
			sourceIncludeExclude.getRule().includeExclude(path, selected);
			firePropertyChange(kIncludeExcludePropertyName, false, true);
		}
	}

	/**
	 * Maps a full path to the source-relative form that the session and the rules use. A null
	 * source volume leaves the path unchanged. Online or offline, only paths under the source root
	 * are rewritten.
	 */
	private FilePath getSourceRelativePath(BackupSrc source, FilePath path) 
	{
		if (source.getSourceVolume() != null)
		{
			if (source.getSourceVolume().isOnline())
			{
				if (path.startsWith(source.getBackupSrcRootPath()))
				{
					path = path.getPathRelativeTo(source.getBackupSrcRootPath());
					// On Windows, the source root itself maps back to the root path instead of an
					// empty path.
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					{
						if (path.getNumComponents() == 0)
							path = source.getBackupSrcRootPath();
						else
							path = path.makeAbsolute();
					}
					else
						path = path.makeAbsolute();
				}
			}
			else
			{
				if (path.startsWith(source.getBackupSrcRootPath()))
				{
					path = path.getPathRelativeTo(source.getBackupSrcRootPath());
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					{
						if (path.getNumComponents() == 0)
							path = source.getBackupSrcRootPath();
						else
							path = path.makeAbsolute();
					}
					else
						path = path.makeAbsolute();
				}
			}
		}
		return path;
	}
	/**
	 * For a file system destination with a stored root for the source, returns that root plus the
	 * path. Otherwise, or after a logged IOException, returns the source root plus the path.
	 */
	public FilePath getCompletePath(BackupSrc source, FilePath path) 
	{
		if (destination instanceof LocalFSBackupDest)
		{
			try 
			{
				ClientFile root = ((LocalFSBackupDest)destination).getDestRootForSource(source);
				if (root != null)
					return root.getFilePath().getChild(path);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return source.getBackupSrcRoot().getFilePath().getChild(path);
	}

	/**
	 * False for sources without a rule holder; otherwise the rule answers for the source-relative
	 * path.
	 */
	public boolean nodeExists(BackupSrc source, FilePath path) 
	{
		SourceIncludeExclude sourceIncludeExclude = includeExcludeRuleMap.get(source);
		if (sourceIncludeExclude != null)
		{
			path = getSourceRelativePath(source, path);
			return sourceIncludeExclude.getRule().nodeExists(path);
		}
		return false;
	}

	/**
	 * Keeps a status when one of its destinations equals the current destination or, for a CD/DVD
	 * set, when a destination's name equals a used medium's name. The breaks add each status at
	 * most once. On a remote or I/O error the result is an empty array.
	 */
	public ExecutionPlanStatus[] getStatusesForDestination() 
	{
		ExecutionPlanStatus [] returnList = new ExecutionPlanStatus[0];
		try
		{
			ExecutionPlanStatus [] allStatuses = ObjectStorage.getExecutionPlanStatusStorage().getStatuses();
			
			ArrayList<ExecutionPlanStatus> listForDestination = new ArrayList<ExecutionPlanStatus>();
			for (ExecutionPlanStatus curStatus:allStatuses)
			{
				BackupDest [] statusDests = curStatus.getBackupDests();
				for (BackupDest checkDest:statusDests)
				{
					if (checkDest != null)
					{
						if (checkDest.equals(destination))
						{
							listForDestination.add(curStatus);
							break;
						}
					}
					// Runs only when the equality check above did not already break out, comparing
					// the status destination's name with each used medium's name.
					if (checkDest != null && destination instanceof LocalCDDVDBackupDest)
					{
						Iterator<MediaInfo> checkIterator = ((LocalCDDVDBackupDest)destination).getMediaSet().getUsedMediaIterator();
						boolean found = false;
						while (checkIterator.hasNext())
						{
							if (checkIterator.next().getMediaName().equals(checkDest.getName()))
							{
								listForDestination.add(curStatus);
								found = true;
								break;
							}
						}
						if (found)
							break;
					}
				}
			}
			returnList = listForDestination.toArray(new ExecutionPlanStatus[listForDestination.size()]);
		}
		catch (RemoteException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return returnList;
	}

	public HistoryModel getHistoryModel() {
		return historyModel;
	}

	public DestinationManageModel getDestinationManageModel() {
		return manageModel;
	}

	public boolean destinationAccessible()
	{
		return MVCFactory.getMVCFactory().destinationIsAvailable(destination);
	}
	
	/**
	 * Empty while no root exists. The order follows HashMap iteration and is unspecified.
	 */
	public BackupSrc [] getSelectedSources()
	{
		if (root != null)
		{
			ArrayList<BackupSrc> selectedSources = new ArrayList<BackupSrc>();
			for (BackupSrc checkSource:includeExcludeRuleMap.keySet())
			{
				SourceIncludeExclude checkSourceIncludeExclude = includeExcludeRuleMap.get(checkSource);
				if (checkSourceIncludeExclude.isSelected())
				{
					selectedSources.add(checkSource);
				}
			}
			return selectedSources.toArray(new BackupSrc[selectedSources.size()]);
		}
		return new BackupSrc[0];
	}

	/**
	 * Drops only the operation set cache; the tree and the rule map are rebuilt on the next
	 * updateDestination, not here.
	 */
	public void operationSetsChanged()
	{
		operationSetsForDestination = null;
		firePropertyChange(kOperationSetsForDestinationChangedPropertyName, false, true);
	}
	
	public OperationSet [] getOperationSetsForDestination()
	{
		if (operationSetsForDestination == null)
		{
			// Set before the fetch, so a failed fetch caches an empty array until
			// operationSetsChanged or setDestination clears it.
			operationSetsForDestination = new OperationSet[0];
			try
			{
				operationSetsForDestination = osm.getOperationSetsForDestination(destination);
			}
			catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
			}
			catch (UserNotFoundException e) 
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
			}
		}
		return operationSetsForDestination;
	}
	
	public boolean isMediaPresent()
	{
		return mediaPresent;
	}
	
	public void checkVolumeAdded(Volume addedVolume)
	{
		volumeChanged(addedVolume);
	}
	
	public void checkVolumeRemoved(Volume removedVolume)
	{
		volumeChanged(removedVolume);
	}
	
	/**
	 * A volume destination refreshes when the changed volume equals its volume. A CD/DVD set
	 * refreshes when a used medium's name equals the volume name. The refresh passes false, so the
	 * server is closed only if media is found.
	 */
	private void volumeChanged(Volume changedVolume)
	{
		if (destination != null)
		{
			if (destination.getDestinationType() == DestinationType.kVolumeDestination)
			{
				if (((LocalFSBackupDest)destination).getDestinationVolume().equals(changedVolume))
				{
					updateDestination(false);
				}
			}
			if (destination.getDestinationType() == DestinationType.kCDDVDDestination)
			{
				try 
				{
					Iterator<MediaInfo> usedMediaIterator = ((LocalCDDVDBackupDest)destination).getMediaSet().getUsedMediaIterator();
					while (usedMediaIterator.hasNext())
					{
						if (usedMediaIterator.next().getMediaName().equals(changedVolume.getVolumeName()))
						{
							updateDestination(false);
						}
					}
				}
				catch (RemoteException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
				} 
				catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * The first call always loads history. Later calls reload only on a change into idle. Example:
	 * running to idle reloads; idle to idle and idle to running do not.
	 */
	public void setExecutorStatus(EngineStatus newExecutorStatus) 
	{
		if ((oldExecutorStatus == null) || 	// Make sure we're initialized
				(!oldExecutorStatus.equals(newExecutorStatus)
				&& newExecutorStatus.equals(EngineStatus.kIdle)))
			historyModel.setStatuses(getStatusesForDestination());
		oldExecutorStatus = newExecutorStatus;
	}
	
	protected Date getSelectedVersion() 
	{
		return selectedVersion;
	}

	/**
	 * Sets the session to the chosen date, rebuilds the tree, then fires the event with old and
	 * new dates. A RemoteException is logged and the tree is still rebuilt.
	 */
	protected void setSelectedVersion(Date selectedVersion) 
	{
		Date oldSelectedVersion = this.selectedVersion;
		this.selectedVersion = selectedVersion;
		if (session != null)
		{
			try {
				session.setVersionTime(selectedVersion, 0);
			} catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e); //$NON-NLS-1$
			}
		}
		this.root = null;
		getRoot();
		firePropertyChange(kSelectedVersion, oldSelectedVersion, selectedVersion);
	}

	/**
	 * Created once and bound to the executor control at that time; old hint and keys are copied
	 * again from the destination on each call, so a destination must be set.
	 */
	public PassPhraseChangeModel getPassPhraseChangeModel() 
	{
		if (passPhraseChangeModel == null)
		{
			passPhraseChangeModel = new PassPhraseChangeModel();
			passPhraseChangeModel.setExecutorControl(executorControl);
		}
		passPhraseChangeModel.setOldHint(destination.getEncryptionHint());
		passPhraseChangeModel.setOldEncryptionKeys(destination.getEncryptionKeys());
		return passPhraseChangeModel;
	}

	/**
	 * Reads the values entered in the model from getPassPhraseChangeModel, which must have been
	 * called first. Afterwards a file system destination rereads its stored info.
	 */
	public void changePassPhrase() throws RemoteException, PermissionDeniedException, IOException 
	{
		char [] oldPassPhrase = passPhraseChangeModel.getOldPassPhrase();
		char [] newPassPhrase = passPhraseChangeModel.getPassPhrase();
		String newHint = passPhraseChangeModel.getHint();
		executorControl.changePassword(destination, oldPassPhrase, newPassPhrase, newHint);
		if (destination instanceof LocalFSBackupDest)
			((LocalFSBackupDest)destination).readInfo();
	}

	/**
	 * Only file system destinations report password protection; any other type returns false.
	 */
	public boolean hasPassword() 
	{
		if (destination != null && destination instanceof LocalFSBackupDest)
		{
			return destination.getOptions().isPasswordProtected();
		}
		return false;
	}
}
