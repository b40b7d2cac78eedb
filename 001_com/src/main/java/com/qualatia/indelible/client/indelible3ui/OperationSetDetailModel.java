/*
 * Backs an operation-set detail view by copying a backup set or a synchronization set into child
 * models and building a set back from them. The child models are the source/destination selector,
 * the rules, the before and after scripts, the history and the schedule. The constructor wires
 * listeners on the child models so that edits mark this model changed, recompute the
 * runnable/savable/schedulable flags, and veto source or destination choices that contain one
 * another or use a whole boot volume for a synchronize. setOperationSet loads a set with
 * ignoreChanges raised, and getOperationSet returns the cached set or builds a new one from the
 * child models. setChanged(true) drops the cached set, so the next getOperationSet call rebuilds
 * it. setScheduleModel has to be called before setOperationSet or newOperationSet, because both
 * use scheduleModel without a null check.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.IndelibleFSBackupDest;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.client.mediasets.DatePatternVolumeSet;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupDestOption.BackupDestType;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.FilePath;
import com.qualatia.util.IgnoreSourcePropertyChangeAdapter;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.scripting.Script;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Vector;

import org.apache.log4j.Logger;

public class OperationSetDetailModel extends IndelibleChangeModel
{
	/**
	 * Property names fired to this model's listeners; the incremental level, backup type and
	 * destination type names match the events forwarded unchanged from the source/destination
	 * model.
	 */
	public static final String kOperationSetPropertyName = "operationSet";
	public static final String kSavablePropertyName = "savable";
	public static final String kSchedulablePropertyName = "schedulable";
	public static final String kRunnablePropertyName = "runnable";
	public static final String kEditablePropertyName = "editable";
	public static final String kIncrementalLevelPropertyName = "incrementalLevel";
	public static final String kBackupTypePropertyName = "backupType";
	public static final String kBackupDestinationTypePropertyName = "backupDestinationType";
	public static final String kIgnoreFastStartInfoPropertyName = "ignoreFastStartInfo";
	public static final String kForceBaseLinePropertyName = "forceBaseLine";
	
	/**
	 * Cached set; null means getOperationSet must build one from the child models, and
	 * setChanged(true) resets it to null.
	 */
	OperationSet operationSet;
	/**
	 * The three flags always hold the same value, because updateFlags sets them together.
	 */
	private boolean savable = false;
	private boolean schedulable = false;
	private boolean runnable = false;
	/**
	 * Taken from the loaded set's OID in setOperationSet and cleared by newOperationSet.
	 */
	private OperationSetID id;
	private SourceDestinationSelectorModel sourceDestinationModel; 
	private RulesSelectorModel rulesSelectorModel;
	private ScriptListModel beforeModel;
	private ScriptListModel afterMountModel;
	private ScriptListModel afterFinishModel;
	private HistoryModel historyModel;
	private ScheduleEventListModel scheduleModel;
	/**
	 * Owner of the loaded set; null for a new set, in which case getOperationSet gives the
	 * destination the system user instead.
	 */
	private User owner;
	private boolean editable;
	private boolean ignoreFastStartInfo;
	private boolean forceBaseLine;
	
	/**
	 * Indicates that changes should be ignored because we're in the process of updating models.
	 */
	private boolean ignoreChanges = false;	// We want to be updated
	
	/**
	 * Explicit set name; null means getOperationSetName falls back to the cached or freshly built
	 * set's own name.
	 */
	private String name;

	public OperationSetDetailModel()
	{
		sourceDestinationModel = new SourceDestinationSelectorModel(false, true);
		rulesSelectorModel = new RulesSelectorModel();
		beforeModel = new ScriptListModel();
		afterMountModel = new ScriptListModel();
		afterFinishModel = new ScriptListModel();
		historyModel = new HistoryModel();
		// A child edit raises a vetoable "changed" event on this model, so this model's listeners
		// can reject it by throwing; inside these anonymous listeners "this" is the listener
		// object, not the model.
		sourceDestinationModel.addVetoableChangeListener("changed", new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoablePropertyChange(this, "changed", isChanged(), true);
					}
				});
		
		// These three events are passed on as they are, so views listening here see the same
		// property names the child model uses.
		sourceDestinationModel.addPropertyChangeListener("incrementalLevel", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) {
				fireEventOnCorrectThread(evt);
			}
		});
		sourceDestinationModel.addPropertyChangeListener("backupType", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) {
				fireEventOnCorrectThread(evt);
			}
		});
		
		
		sourceDestinationModel.addPropertyChangeListener("backupDestinationType", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) {
				fireEventOnCorrectThread(evt);
			}
		});

		// A new destination selection in either the backup or the synchronize selector is first
		// offered for veto, then checked against the current sources by checkNewDestination, whose
		// PropertyVetoException rejects the selection.
		sourceDestinationModel.getBackupVDModel().addVetoableChangeListener("selected", new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoablePropertyChange(this, "changed", isChanged(), true);
						checkNewDestination(evt);
					}
				});
		sourceDestinationModel.getSynchronizeVDModel().addVetoableChangeListener("selected", new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoablePropertyChange(this, "changed", isChanged(), true);
						checkNewDestination(evt);
					}
				});
		// A destination change can complete or break the source-plus-destination pair, so the
		// flags are recomputed before the model is marked changed.
		sourceDestinationModel.addPropertyChangeListener("destination", new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			public void handlePropertyChange(PropertyChangeEvent evt)
			{
				updateFlags(evt.getSource());
				setChanged(true);
			}
						});
		sourceDestinationModel.addPropertyChangeListener("source", new IgnoreSourcePropertyChangeAdapter(this)
				{
					@Override
					public void handlePropertyChange(PropertyChangeEvent evt)
					{
						updateFlags(evt.getSource());
						setChanged(true);
					}
				
				});
		sourceDestinationModel.addPropertyChangeListener("backupDestinationType", new IgnoreSourcePropertyChangeAdapter(this)
				{
			
					@Override
					public void handlePropertyChange(PropertyChangeEvent evt)
					{
						updateFlags(evt.getSource());
						setChanged(true);
					}
				
				});
		
		// The veto check runs before the source is accepted; checkNewSource throws to refuse
		// sources that overlap the destination or break the backup type's rules.
		sourceDestinationModel.addVetoableChangeListener("source", new VetoableChangeListener()
		{

			public void vetoableChange(PropertyChangeEvent evt)
					throws PropertyVetoException
			{
				fireVetoablePropertyChange(this, "changed", isChanged(), true);
				checkNewSource(evt);
				
			}
			
		});
			
		// Besides the flag and changed updates, a source change rechecks CD/DVD prestaging, since
		// a newly added remote source forces it on.
		sourceDestinationModel.addPropertyChangeListener("source", new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				updateFlags(evt.getSource());
				checkForPrestageRequired();
				setChanged(true);
			}
			
		});
		sourceDestinationModel.addVetoableChangeListener("backupType", new VetoableChangeListener()
				{

					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						sourceOrDestinationIsBootVolume();
					}
			
				});
		
		// Only a true child "changed" state is propagated; a child becoming unchanged never clears
		// this model's flag.
		sourceDestinationModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{

			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (sourceDestinationModel.isChanged())
					setChanged(true);
			}
			
		});
		
		beforeModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			public void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (beforeModel.isChanged())
					setChanged(true);
			}
		});
		afterMountModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			public void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (afterMountModel.isChanged())
					setChanged(true);
			}
		});

		rulesSelectorModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (rulesSelectorModel.isChanged())
					setChanged(true);
			}
			
		});
	}
	
	/**
	 * All three flags become true only when the set has a non-empty name and both source and
	 * destination are selected. When name is null and no set is cached, getOperationSetName builds
	 * and caches a set, so this call can have that side effect. Each flag's old and new value is
	 * fired with the caller's source.
	 */
	protected void updateFlags(Object source)
	{
		boolean oldSavable = savable, oldSchedulable = schedulable, oldRunnable = runnable;
		schedulable = false;
		savable = false;
		runnable = false;
		if (getOperationSetName() != null && getOperationSetName().length() > 0)
		{
		
			if (sourceDestinationModel.isSourceAndDestinationSelected())
			{
				runnable = true;
				savable = true;
				schedulable = true;
			} 
		}
		
		firePropertyChange(source ,kRunnablePropertyName, oldRunnable, runnable);
		firePropertyChange(source ,kSavablePropertyName, oldSavable, savable);
		firePropertyChange(source ,kSchedulablePropertyName, oldSchedulable, schedulable);
	}

	/**
	 * Only runs for local volume destinations. It refuses an entire boot volume as the source of a
	 * synchronize and a plain file as the source of a versioned backup. It then checks containment
	 * against the destination of the selector that matches the backup type. Values other than
	 * ClientFile or Volume give no root and pass unchecked.
	 */
	protected void checkNewSource(PropertyChangeEvent evt) throws PropertyVetoException 
	{
		if (sourceDestinationModel.getBackupDestType() != DestinationType.kVolumeDestination)
			return; // This only applies to local directory backups
		
		Object newSrc = evt.getNewValue();
		if (newSrc == null)
			return;	// User deleted the source, no checks to be done
		ClientFile srcRoot = getRootFromDirectoryOrVolume(newSrc);
		if (srcRoot == null)
			return;	// Something odd going on here?
		if (sourceDestinationModel.getBackupType() == BackupDestType.kSynchronize && isBootVolume(srcRoot))
		{
			throw new PropertyVetoException(Internationalization.__("The entire boot volume cannot be used as the source or destination for a synchronize."), evt);
		}
		if (!srcRoot.isDirectory() && sourceDestinationModel.getBackupType() == BackupDestType.kVersionedDest)
		{
			throw new PropertyVetoException(Internationalization.__("Only directories can be used as sources for versioned backups."), evt);	
		}
		VolumeDirectorySelectorModel vdModel;
		// Synchronize sets keep their destination in a separate selector, so containment is tested
		// against whichever selector the current backup type uses.
		if (sourceDestinationModel.getBackupType() != BackupDestType.kSynchronize)
		{
			vdModel = sourceDestinationModel.getBackupVDModel();
		}
		else
		{
			vdModel = sourceDestinationModel.getSynchronizeVDModel();
		}
		ClientFile destRoot = vdModel.getSelectedDirectory();
		// With no directory selected, the selected volume's root stands in for the destination;
		// with neither, there is nothing to compare against, and the source is accepted.
		if (destRoot == null)
		{
			Volume destVolume = vdModel.getSelectedVolume();
			if (destVolume != null)
			{
				destRoot = destVolume.getRoot();
			} else
				return;
		}
		checkSource(evt, destRoot, srcRoot);
	}
	
	/**
	 * Only applies to CD/DVD destinations. If any source is on a remote volume, it forces
	 * prestaging on and locks the choice. Otherwise it only unlocks the choice and leaves the
	 * current prestage value alone. Example: sources on a local disk and on a remote share give
	 * mustPrestage true. FileList sources match neither type and never force it.
	 */
	protected void checkForPrestageRequired()
	{
		if (sourceDestinationModel.getBackupDestType() != DestinationType.kCDDVDDestination)
			return;
		boolean mustPrestage = false;
		for (int curSourceNum = 0; curSourceNum < getNumberOfSourceItems(); curSourceNum++)
		{
			Volume curSourceVolume = null;
			Object curSource = getSourceItemAt(curSourceNum);
			if (curSource instanceof Volume)
				curSourceVolume = (Volume)curSource;
			if (curSource instanceof ClientFile)
			{
				curSourceVolume = ((ClientFile)curSource).getVolume();
			}
			if (curSourceVolume != null && curSourceVolume.isRemote())
				mustPrestage = true; 
		}
		if (mustPrestage)
		{
			sourceDestinationModel.cdModel.setPrestageChangeable(this, false);
			sourceDestinationModel.cdModel.setPrestageData(this, true);
		}
		else
			sourceDestinationModel.cdModel.setPrestageChangeable(this, true);
	}

	public Object getSourceItemAt(int curSourceNum)
	{
		return sourceDestinationModel.getSourceItemAt(curSourceNum);
	}

	public int getNumberOfSourceItems()
	{
		return sourceDestinationModel.getNumberOfSourceItems();
	}

	/**
	 * A ClientFile is returned as is and a Volume maps to its root; anything else, including null
	 * or a FileList, gives null, and callers treat that as nothing to check.
	 */
	static ClientFile getRootFromDirectoryOrVolume(Object src)
	{
		ClientFile returnRoot = null;
		if (src instanceof ClientFile)
			returnRoot = (ClientFile)src;
		if (src instanceof Volume)
			returnRoot = ((Volume)src).getRoot();
		return returnRoot;
	}

	/**
	 * Each current source is checked for containment first, so an overlap message takes precedence
	 * over the boot-volume message for a synchronize.
	 */
	protected void checkNewDestination(PropertyChangeEvent evt) throws PropertyVetoException
	{
		if (sourceDestinationModel.getBackupDestType() != DestinationType.kVolumeDestination)
			return; // This only applies to local directory backups
		Object newDest = evt.getNewValue();
		if (newDest == null)
			return;	// User deleted the destination, no checks to be done
		
		ClientFile destRoot = null;
		destRoot = getRootFromDirectoryOrVolume(newDest);
		if (destRoot == null)
			return;	// Something odd going on here?
		
		Object [] sources = getSourceVolumesAndDirectories();
		for (int curSrcNum = 0; curSrcNum < sources.length; curSrcNum++)
		{
			Object curSource = sources[curSrcNum];
			checkSource(evt, destRoot, curSource);
		}
		
		if (sourceDestinationModel.getBackupType() == BackupDestType.kSynchronize && isBootVolume(destRoot))
		{
			throw new PropertyVetoException(Internationalization.__("The entire boot volume cannot be used as the source or destination for a synchronize"), evt);
		}
	}
	
	private Object[] getSourceVolumesAndDirectories()
    {
	    return sourceDestinationModel.getSourceVolumesAndDirectories();
    }

	/**
	 * Throws with a readable message when destRoot and the source overlap. An item that is its
	 * volume's root is named by the volume name, otherwise by its absolute path. Example: source
	 * /data and destination /data/backup lie on the same volume. The destination path starts with
	 * the source path, so the result is 1 and the message says the source contains the
	 * destination.
	 */
	public static void checkSource(PropertyChangeEvent evt, ClientFile destRoot, Object curSource) throws PropertyVetoException
    {
	    ClientFile srcRoot = null;
		srcRoot = getRootFromDirectoryOrVolume(curSource);
		if (srcRoot == null)
			return; // Something odd going on here?
		
		int checkResult = checkForContainment(destRoot, srcRoot);
		if (checkResult != 0)
		{
			String destination, source;
			if (destRoot.getVolume().getRoot().equals(destRoot))
				destination = destRoot.getVolume().getVolumeName();
			else
				destination = destRoot.getAbsolutePath();
			if (srcRoot.getVolume().getRoot().equals(srcRoot))
				source = srcRoot.getVolume().getVolumeName();
			else
				source = srcRoot.getAbsolutePath();
			if (checkResult == 1)
			{
				String message = MessageFormat.format(Internationalization.__("The source you have selected, {0}, contains {1}.  This backup combination would result in an incorrect backup."), new Object[]{source, destination});
				throw new PropertyVetoException(message, evt);
			}
			else if (checkResult == 2)
			{
				String message = MessageFormat.format(Internationalization.__("The destination you have selected, {0}, contains {1}.  This backup combination would result in an incorrect backup."), new Object[]{destination, source});
				throw new PropertyVetoException(message, evt);
			}
		}
    }

	/**
	 * Loads inSet, which must not be null. ignoreChanges is raised for the whole load so that the
	 * many child-model events it triggers neither mark the model changed nor discard the cached
	 * set being loaded. The finally block lowers the flag even if loading throws. Only afterwards
	 * is changed cleared and the new set announced, with a null old value.
	 */
	public void setOperationSet(Object source, OperationSet inSet, ScheduledExecutionPlan schedulePlan)
	{
		ignoreChanges = true;
		try
		{
			this.operationSet = inSet;
			historyModel.reset();
			id = (OperationSetID)operationSet.getOID();
			owner = operationSet.getOwner();
			if (operationSet instanceof SynchronizationSet)
			{
				updateFromSynchronizationSet();
			}
			else
			{
				updateFromBackupSet();
			}

			// For backup sets the flags see the name that updateFromBackupSet just copied from the
			// set.
			updateFlags(this);
			// A name equal to the set's default is stored as null, so getOperationSetName reports
			// the set's own current name instead of a fixed copy.
			if (!inSet.getName().equals(inSet.getDefaultName()))
				name = inSet.getName();
			else
				name = null;
			checkForPrestageRequired();
			// The schedule model learns whether the destination is CD/DVD before the schedule
			// itself is loaded into it.
			scheduleModel.setDestinationCDDVD(sourceDestinationModel.getBackupDestType() == DestinationType.kCDDVDDestination);
			scheduleModel.setFromSchedule(schedulePlan);
		}
		finally
		{
			ignoreChanges = false;
		}
		setChanged(false);
		firePropertyChange(source, kOperationSetPropertyName, null, operationSet);
	}
	

	/**
	 * Copies rules, scripts, destination and sources into the child models. Only the first
	 * destination is loaded, and the incremental level is passed on only for the two local
	 * destination kinds. Other destination types leave the destination type as reset. A source the
	 * selector vetoes is logged and skipped, so the loaded set can show fewer sources than it
	 * holds.
	 */
	private void updateFromBackupSet()
	{

		BackupSet updateSet = (BackupSet)operationSet;
		name = operationSet.getName();
		updateRules();				
		updateScripts();
		
		sourceDestinationModel.reset();
		BackupDest destination = updateSet.getBackupDestinations()[0];
		switch(destination.getDestinationType())
		{
		case kCDDVDDestination:
			sourceDestinationModel.setBackupDestType(this, DestinationType.kCDDVDDestination);
			sourceDestinationModel.setBackupDestination(this, (LocalCDDVDBackupDest)destination, updateSet.getIncrementalLevel());
			break;
		case kVolumeDestination:
			sourceDestinationModel.setBackupDestType(this, DestinationType.kVolumeDestination);
			sourceDestinationModel.setBackupDestination(this, (LocalFSBackupDest)destination, updateSet.getIncrementalLevel());
			break;
		case kIndelibleServerDestination:
			sourceDestinationModel.setBackupDestType(this, DestinationType.kIndelibleServerDestination);
			sourceDestinationModel.setBackupDestination(this, (IndelibleFSBackupDest)destination);
			break;
		default:
			break;
		}
		BackupSrc [] sources = updateSet.getBackupSrcs();
		for (int curSource = 0; curSource < sources.length; curSource++)
		{
			try
			{
				sourceDestinationModel.addSourceDirectoryOrFile(this, sources[curSource].getSource());
			} catch (PropertyVetoException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("{0} rejected",sources[curSource]));
			}
		}
	}

    private void updateScripts()
    {
        
        Script [] beforeScripts = operationSet.getBeforeExecutionScripts();
		Script [] afterScripts = operationSet.getAfterExecutionScripts();
		// Before-execution scripts go to beforeModel and after-execution scripts go to
		// afterMountModel.
		beforeModel.setScripts(this, beforeScripts);
		afterMountModel.setScripts(this, afterScripts);
    }

    /**
     * Any exception while reading rules is logged and swallowed; if exclude rules load and include
     * rules then fail, only the exclude rules are replaced.
     */
    private void updateRules()
    {
        try
        {
            Rule [] newExcludeRules = operationSet.getExcludeRules();
        	rulesSelectorModel.setExcludeRules(this, newExcludeRules);
        	Rule [] newIncludeRules = operationSet.getIncludeRules();
        	rulesSelectorModel.setIncludeRules(this, newIncludeRules);
        } catch (Exception e)
        {
        	Logger.getLogger(getClass()).error(new ErrorLogMessage("Got exception when retrieving ignore rules"), e);
        }
    }
	/**
	 * An empty string, not null, when no set is cached.
	 */
	public String getShortDescription()
	{
		String returnDesc = "";
		if (operationSet != null)
			returnDesc = operationSet.getShortDescription();
		return returnDesc;
	}
	/**
	 * A cached set describes itself. Otherwise a description is built from the current selections
	 * without creating a set. A synchronize uses the first source item and the synchronize
	 * selector's choice. A backup uses one BackupSrc per source item with the owner, the single
	 * selected destination and the rules. A NullPointerException from an incomplete selection
	 * gives "Creating Set", and a null result gives "Editing set".
	 */
	public String getLongDescription()
	{
		String returnDesc = null;
		if (operationSet != null)
			returnDesc = operationSet.getLongDescription();
		else
		{
			BackupDestOption options = sourceDestinationModel.getBackupOptions();
			try
			{
				if (options.isSynchronize())
				{
					Object curSrc = null;
					if (sourceDestinationModel.getNumberOfSourceItems() > 0)
						curSrc = sourceDestinationModel.getSourceItemAt(0);
					LocalBackupDest src = null;
					LocalBackupDest dest = null;
					if (curSrc != null)
					{
						if (curSrc instanceof ClientFile)
							src = LocalFSBackupDest.getLocalFSBackupDest((ClientFile)curSrc);
						if (curSrc instanceof Volume)
							src = LocalFSBackupDest.getLocalFSBackupDest(((Volume)curSrc).getRoot());
					}
					Object curDest = sourceDestinationModel.getSynchronizeVDModel().getSelected();
					if (curDest != null)
					{
						if (curDest instanceof ClientFile)
							dest = LocalFSBackupDest.getLocalFSBackupDest((ClientFile)curDest);
						if (curDest instanceof Volume)
							dest = LocalFSBackupDest.getLocalFSBackupDest(((Volume)curDest).getRoot());
					}
					returnDesc = SynchronizationSet.getLongDescription(src, dest, options);
				}
				else
				{
					// A source item that is none of the three types leaves a null entry in this
					// array.
					BackupSrc [] srcs = new BackupSrc[getNumberOfSourceItems()];
					for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
					{
						Object curSrc = getSourceItemAt(curSrcNum);
						if (curSrc instanceof ClientFile)
							srcs[curSrcNum] = new BackupSrc((ClientFile)curSrc, owner);
						if (curSrc instanceof Volume)
							srcs[curSrcNum] = new BackupSrc((Volume)curSrc, owner);
						if (curSrc instanceof FileList)
							srcs[curSrcNum] = new BackupSrc((FileList)curSrc, owner);
					}
					BackupDest [] dests = new BackupDest[1];
					dests[0] = this.sourceDestinationModel.getBackupDestination();
					Vector<Object>includeRules = new Vector<Object>();
					Vector<Object>excludeRules = new Vector<Object>();
					for (int curRuleNum = 0; curRuleNum < this.rulesSelectorModel.getNumExcludeRules(); curRuleNum++)
						excludeRules.add(this.rulesSelectorModel.getExcludeRule(curRuleNum));
					for (int curRuleNum = 0; curRuleNum < this.rulesSelectorModel.getNumIncludeRules(); curRuleNum++)
						includeRules.add(this.rulesSelectorModel.getIncludeRule(curRuleNum));
					returnDesc = BackupSet.getLongDescription(srcs, dests, options, sourceDestinationModel.getIncrementalLevel(), includeRules, excludeRules);
				}
			} catch (NullPointerException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Set is being created..."));
				returnDesc = Internationalization.__("Creating Set");
			}
		}
		if (returnDesc == null)
			returnDesc = Internationalization.__("Editing set");
		return returnDesc;
	}


	/**
	 * The secondary becomes the volume destination at incremental level 0, but only when it is a
	 * LocalFSBackupDest. The primary's root is added as the single source.
	 */
	private void updateFromSynchronizationSet()
	{
		SynchronizationSet updateSet = (SynchronizationSet)operationSet;
		updateRules();
		BackupDest destination = updateSet.getSecondary();
		if (destination instanceof LocalFSBackupDest)
		{
			sourceDestinationModel.setBackupDestType(this, DestinationType.kVolumeDestination);
			sourceDestinationModel.setBackupDestination(this, (LocalFSBackupDest)destination, 0);
		}
		LocalFSBackupDest source = updateSet.getPrimary();
		try
		{
			sourceDestinationModel.addSourceDirectoryOrFile(this, source.getDestRoot());
		} catch (PropertyVetoException e)
		{
			// This should be impossible.  Something has gone badly wrong.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	/**
	 * Returns the cached set or builds one from the child models and caches it until
	 * setChanged(true). With no destination it returns null without touching the cache. Any
	 * exception during the build, such as a synchronize with no source item, is logged and yields
	 * null, which leaves nothing cached.
	 */
	public OperationSet getOperationSet()
	{
		OperationSet returnSet;
		if (operationSet == null)
		{
			try
			{
				BackupDest goDest = sourceDestinationModel.getBackupDestination();
				if (goDest == null)
					return null;
				// The destination needs a user even for a new set, so the system user is used
				// until the set has an owner.
				if (owner == null)
					goDest.setBackupSetUser(SystemInfo.getSystemInfo().getUser());
				else
					goDest.setBackupSetUser(owner);
				if (goDest.getOptions().isSynchronize())
				{
					SynchronizationSet goSet = new SynchronizationSet();
					LocalFSBackupDest primary = null;
					Object source = null;
					if (sourceDestinationModel.getNumberOfSourceItems() > 0)
						source = sourceDestinationModel.getSourceItemAt(0);
					ClientFile primaryRoot;
					if (source instanceof ClientFile)
					{
						primaryRoot = (ClientFile)source;
					}
					else
					{
						primaryRoot = ((Volume)source).getRoot();
					}
					primary = LocalFSBackupDest.getLocalFSBackupDest(primaryRoot);
					// A fresh destination for the same root is read; if its options mark it as a
					// synchronize, it replaces goDest with its options reset to the ones selected
					// now, otherwise the selector's destination is used as it is.
					LocalFSBackupDest secondary = LocalFSBackupDest.getLocalFSBackupDest(((LocalFSBackupDest)goDest).getRoot());
					secondary.readInfo();
					if (secondary.getOptions().isSynchronize() == true)
					{
						secondary.resetOptions();
						secondary.addOption(goDest.getOptions());
						goDest = secondary;
					}
					
					primary.readInfo();
					// Read from the primary's own stored info, then reset, so that only this
					// backup's selected options are kept.
					primary.resetOptions();	// Should only have the options that were selected for this backup
					primary.addOption(goDest.getOptions());
					goSet.setPrimary(primary);
					goSet.setSecondary((LocalFSBackupDest) goDest);
					returnSet = goSet;
				}
				else
				{
					BackupSet goSet = new BackupSet();
					goSet.setIncrementalLevel(sourceDestinationModel.getIncrementalLevel());
					for (int sourceNum = 0; sourceNum < this.getNumberOfSourceItems(); sourceNum++)
					{
						Object curRoot = getSourceItemAt(sourceNum);
						if (curRoot instanceof FileList)
						{
							goDest.addSourceRoot((FileList)curRoot);
							goSet.addSourceRoot((FileList)curRoot);
						}
						else
							if (curRoot instanceof ClientFile)
							{
								goDest.addSourceRoot((ClientFile)curRoot);	// We need this in destination *and* in the BackupSet so that the destination has options for this source
								goSet.addSourceRoot((ClientFile)curRoot);
							}
							else
							{
								goDest.addSourceRoot((Volume)curRoot);
								goSet.addSourceRoot((Volume)curRoot);
							}
					}
					// CD/DVD destinations need a media set, named after the first source. Example:
					// a source directory "Photos" gives the base "Photos " with a trailing space.
					// The media set is passed through the media-set storage, and its result is
					// what the destination keeps.
					if (goDest instanceof LocalCDDVDBackupDest)
					{
						LocalCDDVDBackupDest cddvdDest = (LocalCDDVDBackupDest)goDest;
						MediaSet cddvdSet;
						String mediaSetBaseName = "Media Set";
						BackupSrc backupSrc = goSet.getBackupSrcs()[0];
						if (backupSrc.getFileList() != null)
						{
							mediaSetBaseName = backupSrc.getFileList().getName();
						}
						else if (backupSrc.getSourceDirectory() != null)
						{
							mediaSetBaseName = backupSrc.getSourceDirectory().getName();
						}
						else
						{
							mediaSetBaseName = backupSrc.getVolume().getVolumeName();
						}
						cddvdSet = new DatePatternVolumeSet(mediaSetBaseName.trim() + " ", "");
						cddvdSet = ObjectStorage.getMediaSetStorage().updateMediaSet(cddvdSet);
						cddvdDest.setMediaSet(cddvdSet);
					}
					goSet.addBackupDest(goDest);
					returnSet = goSet;
				}
				// Rules, scripts, owner and explicit name are applied the same way to both kinds
				// of set.
				for (int curRuleNum = 0; curRuleNum < this.rulesSelectorModel.getNumExcludeRules(); curRuleNum++)
					returnSet.addExcludeRule(this.rulesSelectorModel.getExcludeRule(curRuleNum));
				for (int curRuleNum = 0; curRuleNum < this.rulesSelectorModel.getNumIncludeRules(); curRuleNum++)
					returnSet.addIncludeRule(this.rulesSelectorModel.getIncludeRule(curRuleNum));
				returnSet.setBeforeExecutionScripts(beforeModel.getScripts());
				returnSet.setAfterExecutionScripts(afterMountModel.getScripts());
				if (owner != null)
					returnSet.setOwner(owner);
				if (name != null)
					returnSet.setName(name);

			}catch (Exception e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception getting set"), e);
				returnSet = null;
			}
			operationSet = returnSet;
		}
		else
			returnSet = operationSet;
		return returnSet;
	}
	/**
	 * Clears identity, name and the child models, then marks the model changed and editable. The
	 * event is fired with null old and new values. With name cleared, updateFlags asks
	 * getOperationSetName, which may try to build a set from the reset models.
	 */
	public void newOperationSet(Object source)
	{
		id = null;
		owner = null;
		name = null;
		sourceDestinationModel.reset();
		rulesSelectorModel.reset();
		beforeModel.reset();
		afterMountModel.reset();
		historyModel.reset();
		scheduleModel.setFromSchedule(null);
		setChanged(true);
		setEditable(true);
		fireEventOnCorrectThread(new PropertyChangeEvent(source, OperationSetDetailModel.kOperationSetPropertyName, null, null));
		updateFlags(this);
	}
	public boolean isRunnable()
	{
		return runnable;
	}

	public boolean isSavable()
	{
		return savable;
	}

	public boolean isSchedulable()
	{
		return schedulable;
	}

	public SourceDestinationSelectorModel getSourceDestinationModel()
	{
		return sourceDestinationModel;
	}

	public RulesSelectorModel getRulesSelectorModel()
	{
		return rulesSelectorModel;
	}

	public ScriptListModel getAfterModel()
	{
		return afterMountModel;
	}

	public ScriptListModel getBeforeModel()
	{
		return beforeModel;
	}

	public ScriptListModel getAfterFinishModel()
	{
		return afterFinishModel;
	}

	public HistoryModel getHistoryModel()
	{
		return historyModel;
	}
	/**
	 * Files on different volumes always return 0 without comparing paths; the casts need both
	 * ClientFile objects to be java.io.File instances.
	 */
	public static int checkForContainment(ClientFile fileA, ClientFile fileB)	// returns 0 if fileA does not contain fileB or vice versa, 1 if fileB contains fileA, 2 if fileA contains fileB
	{
		if (fileA.getVolume().equals(fileB.getVolume()))
		{
			FilePath pathA = FilePath.getFilePath((File)fileA);
			FilePath pathB = FilePath.getFilePath((File)fileB);
			if (pathA.startsWith(pathB))
				return 1;
			else if (pathB.startsWith(pathA))
				return 2;
		}
		return 0;
	}

	/**
	 * Only sources that are whole Volume items count, so a directory on the boot volume does not.
	 * The destination is read from the backup selector only.
	 */
	public boolean sourceOrDestinationIsBootVolume()
	{
		for (int curSourceItemNum = 0; curSourceItemNum < getNumberOfSourceItems(); curSourceItemNum++)
		{
			Object curSourceItem = this.getSourceItemAt(curSourceItemNum);
			if (curSourceItem instanceof Volume)
			{
				if (((Volume)curSourceItem).isBootVolume())
					return true;
			}
		}
		Volume destVolume = sourceDestinationModel.getBackupVDModel().getSelectedVolume();
		if (destVolume != null && destVolume.isBootVolume())
			return true;

		return false;
	}

	/**
	 * True only when checkFile is exactly the boot volume's root, compared by absolute path; a
	 * folder inside the boot volume or a null file gives false.
	 */
	public static boolean isBootVolume(ClientFile checkFile)
	{
		if (checkFile != null)
		{
			Volume checkVolume = checkFile.getVolume();
			if (checkVolume != null && checkVolume.isBootVolume())
				if (checkFile.getAbsolutePath().equals(checkVolume.getRoot().getAbsolutePath()))
					return true;
		}
		return false;
	}

	/**
	 * This returns true when the destination already holds a backup, and also when the lookup
	 * fails.
	 */
	public boolean disableVersioned()
	{
		try {
			// The lookup uses the destination currently built by the selector; a null last-backup
			// time means no earlier backup, and only then is false returned.
			if (OperationSetManager.getOperationSetManager().getLastBackupTimeForDestination(sourceDestinationModel.getBackupDestination()) != null)
				return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} catch (UserNotFoundException e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * While a set is loading, every call is dropped, including false. Outside loading, true also
	 * discards the cached set, and false keeps it.
	 */
	protected void setChanged(boolean newChanged)
	{
		if (!ignoreChanges)
		{
			if (newChanged)
				operationSet = null;	// If we're changed then we may have changed the set and we'll need a new one
			super.setChanged(this, newChanged);
		}
	}

	/**
	 * The flag is pushed to the source/destination model and the before and after-mount script
	 * models before the change is fired.
	 */
	public void setEditable(boolean editable) {
		boolean oldEditable = this.editable;
		this.editable = editable;
		sourceDestinationModel.setEditable(editable);
		beforeModel.setEditable(editable);
		afterMountModel.setEditable(editable);
		firePropertyChange(this, kEditablePropertyName, oldEditable, editable);
	}

	public DestinationType getBackupDestType()
	{
		return sourceDestinationModel.getBackupDestType();
	}

	public void setBackupDestType(DestinationType destinationType) throws PropertyVetoException
	{
		sourceDestinationModel.setBackupDestType(destinationType);
	}
	
	public BackupDestType getBackupType()
	{
		return sourceDestinationModel.getBackupType();
	}

	public void setBackupType(UIBackupType newBackupType)
	{
		sourceDestinationModel.setBackupType(newBackupType);
	}

	public int getIncrementalLevel()
	{
		return sourceDestinationModel.getIncrementalLevel();
	}

	public void setIncrementalLevel(int inIncrementalLevel)
    {
		sourceDestinationModel.setIncrementalLevel(inIncrementalLevel);
    }

	public void setCreateNewFolders(boolean inCreateNewFolders)
	{
		sourceDestinationModel.setCreateNewFolders(inCreateNewFolders);
	}

	public BackupDest getBackupDestination()
	{
		return sourceDestinationModel.getBackupDestination();
	}

	public ClientFile getSelectedDestinationDirectory()
	{
		return sourceDestinationModel.getBackupVDModel().getSelectedDirectory();
	}

	public Volume getSelectedDestinationVolume()
	{
		return sourceDestinationModel.getBackupVDModel().getSelectedVolume();
	}

	public boolean isForceBaseLine()
	{
		return forceBaseLine;
	}

	/**
	 * The change event is fired on every call, but the model is marked changed only when the value
	 * really differs.
	 */
	public void setForceBaseLine(boolean forceBaseLine)
	{
		boolean oldForceBaseLine = this.forceBaseLine;
		this.forceBaseLine = forceBaseLine;
		firePropertyChange(kForceBaseLinePropertyName, oldForceBaseLine, forceBaseLine);
		if (oldForceBaseLine != forceBaseLine)
			setChanged(true);
	}

	public boolean isIgnoreFastStartInfo()
	{
		return ignoreFastStartInfo;
	}

	/**
	 * As with setForceBaseLine, the event always fires and changed is set only on a real change.
	 */
	public void setIgnoreFastStartInfo(boolean ignoreFastStartInfo)
	{
		boolean oldIgnoreFastStartInfo = this.ignoreFastStartInfo;
		this.ignoreFastStartInfo = ignoreFastStartInfo;
		firePropertyChange(kIgnoreFastStartInfoPropertyName, oldIgnoreFastStartInfo, ignoreFastStartInfo);
		if (oldIgnoreFastStartInfo != ignoreFastStartInfo)
			setChanged(true);
	}
	
	/**
	 * Example: name "Daily" and displayName "Daily" do nothing; a null name always takes the new
	 * value, even null, and marks the model changed before the flags are recomputed.
	 */
	public void setOperationSetName(String displayName)
	{
		if (name == null || !name.equals(displayName))
		{
			this.name = displayName;
			setChanged(true);
			updateFlags(this);
		}
	}

	/**
	 * An explicit name wins; otherwise the cached set's name is used, and failing that a set is
	 * built through getOperationSet. That build caches the new set as a side effect, and null is
	 * returned if it fails.
	 */
	public String getOperationSetName()
	{
		if (name == null)
		{
			if (operationSet != null)
				return operationSet.getName();
			OperationSet nameSet = getOperationSet();
			if (nameSet != null)
				return nameSet.getName();
		}
		return name;
	}

	public void setStatuses(ExecutionPlanStatus[] statusesForOperationSet)	
	{
		historyModel.setStatuses(statusesForOperationSet);
	}

	public ScheduleEventListModel getScheduleModel()
	{
		return scheduleModel;
	}

	/**
	 * Must be called before setOperationSet or newOperationSet. Each call adds one more listener.
	 * Only a "changed" event whose new value is Boolean true marks this model changed, and any
	 * other value type would fail the cast.
	 */
	public void setScheduleModel(ScheduleEventListModel scheduleModel)
	{
		this.scheduleModel = scheduleModel;
		scheduleModel.addPropertyChangeListener("changed", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (((Boolean)evt.getNewValue()).booleanValue())
					setChanged(true);
			}
		});
	}

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache)
	{
		sourceDestinationModel.setIndelibleVolumeCache(indelibleVolumeCache);
	}

	public MultipleDVSelectorModel getBackupSetSourceModel()
	{
		return sourceDestinationModel.getBackupSetSourceModel();
	}

	public VolumeDirectorySelectorModel getSynchronizeSetSourceModel()
	{
		return sourceDestinationModel.getSynchronizeSetSourceModel();
	}
}
