/*
 * Backs a view that lists stored operation sets (backup or synchronization sets) and edits the
 * selected one through an OperationSetDetailModel. The stored list comes from the shared
 * OperationSetManager. While a new set is being created, one extra unsaved slot follows the last
 * stored index. Selection changes first pass a vetoable property change, then load the detail
 * model with the set, its schedule plan and its statuses. Saving turns a pass phrase into keys,
 * adds default exclude rules, stores the set, then syncs the schedule model into a scheduled
 * execution plan. The fields selectedSetNum, creating, editing and oid are shared state and must
 * stay consistent across these paths.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.EncryptedBackupExecutionAction;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ExecutorStatusMonitor;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.rules.NameEqualsRule;
import com.qualatia.util.rules.NameRule;
import com.qualatia.util.rules.NameStartsWithRule;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * Inherits property and list-data event firing from IndelibleChangeModel and receives engine
 * status through setExecutorStatus as an ExecutorStatusMonitor.
 */
public class OperationSetInfoModel extends IndelibleChangeModel implements ExecutorStatusMonitor
{
	/**
	 * Property names fired to this model's listeners; kOperationSetUpdatedPropertyName is also the
	 * name this model subscribes to on the OperationSetManager.
	 */
	public static final String kOperationSetListPropertyName = "operationSetList";
	public static final String kRunnablePropertyName = "runnable";
	public static final String kSavablePropertyName = "savable";
	public static final String kSchedulablePropertyName = "schedulable";
	public static final String kEditingPropertyName = "editing";
	public static final String kOperationSetsChangedPropertyName = "operationSetsChanged";
	public static final String kOperationSetPropertyName = "operationSetSet";
	public static final String kSelectedOperationSetIndexPropertyName = "operationSetIndex";
	public static final String kDeleteOperationSetAtIndexPropertyName = "deleteOperationSetAtIndex";
	public static final String kExecutionStatusChanged = "executionStatusChange";
	
	public static final String kOperationSetUpdatedPropertyName = "operationSetUpdated";

	public static final String kOperationSetInfoLevelPropertyName = "operationSetInfoLevel";
	
	public static final String kShowWelcomeViewPropertyName = "showWelcomeView";
	public static final int kNumStatuses = 5;
	
	private MainViewModel parent;
	private OperationSetManager osm;
	private OperationSetDetailModel detailModel;
	private ScheduleEventListModel scheduleModel;
	private RuleBuilderModel ruleBuilderModel;
	
	/**
	 * Index of the selected set, or -1 for no selection; while creating it equals the stored set
	 * count, which is the slot of the new set.
	 */
	private int selectedSetNum = -1;
	
	/**
	 * True while an unsaved new set occupies the slot after the last stored set; getNumSets,
	 * getSetAtIndex and getOperationSetNames all count that slot.
	 */
	private boolean creating = false;
	private boolean editing = false;
	/**
	 * Id handed to osm.saveSet; it is null for a new set and after saveSet is asked for a new
	 * copy, and it is replaced by the stored set's id after each save.
	 */
	private OperationSetID oid;
	/**
	 * Both flags are copied into backup actions by createActionForSet and are reset to false on
	 * every selection change.
	 */
	private boolean ignoreFastStartInfo;
	private boolean forceNewBaseLine;
	private PassPhraseEntryModel passPhraseEntryModel;
	private SinglePassPhraseEntryModel singlePassPhraseEntryModel;
	private boolean sourceSelected = false;
	private boolean destSelected = false;
	private ExecutorControl executorControl;
	private ExecutionPlanStatusStorage epss;
	/**
	 * Last engine status seen, kept so setExecutorStatus can detect a change into idle.
	 */
	private EngineStatus oldExecutorStatus;
	
	private IndelibleVolumeCache indelibleVolumeCache;
	
	
	/**
	 * Wires events in both directions: manager list changes go to osmChange, manager update
	 * notices are re-fired, and the detail model's runnable, savable, schedulable and changed
	 * properties are re-fired with their original source.
	 */
	public OperationSetInfoModel(MainViewModel parent)
	{
		this.parent = parent;
		logger.debug("Creating scheduleModel");
		scheduleModel = new ScheduleEventListModel();
		logger.debug("Creating ruleBuilderModel");
		
		ruleBuilderModel = new RuleBuilderModel();
		osm = OperationSetManager.getOperationSetManager();
		osm.addListDataListener(new ListDataListener(){
			
			public void intervalRemoved(ListDataEvent event) {osmChange(event);}
			
			public void intervalAdded(ListDataEvent event) {osmChange(event);}
			
			public void contentsChanged(ListDataEvent event) {osmChange(event);}
		});
		
		osm.addPropertyChangeListener(kOperationSetUpdatedPropertyName, new PropertyChangeListener() 
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				// The new value is cast to Integer and unboxed for setUpdated, so the manager must
				// send an integer index.
				setUpdated((Integer)event.getNewValue());
			}
		});
		detailModel = new OperationSetDetailModel();
		detailModel.addPropertyChangeListener(kRunnablePropertyName,
				new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event)
			{
				firePropertyChange(event.getSource(), kRunnablePropertyName, event.getOldValue(), event.getNewValue());
			}
		});
		detailModel.addPropertyChangeListener(kSavablePropertyName,
				new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event)
			{
				firePropertyChange(event.getSource(), kSavablePropertyName, event.getOldValue(), event.getNewValue());
			}
		});
		detailModel.addPropertyChangeListener(kSchedulablePropertyName,
				new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event)
			{
				firePropertyChange(event.getSource(), kSchedulablePropertyName, event.getOldValue(), event.getNewValue());
			}
		});
		detailModel.addPropertyChangeListener("changed", new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent evt) {
					// Only a Boolean true turns editing on, but the changed event is re-fired as
					// false to true whatever value arrived.
					if (evt.getNewValue() instanceof Boolean && (Boolean)evt.getNewValue())
						OperationSetInfoModel.this.setEditing(true);
					firePropertyChange(evt.getSource(), "changed", false, true);
				}});
		
		logger.debug(Internationalization.__("Creating passPhraseEntryModel"));
		passPhraseEntryModel = new PassPhraseEntryModel();
		logger.debug(Internationalization.__("Creating singlePassPhraseEntryModel"));
		singlePassPhraseEntryModel = new SinglePassPhraseEntryModel();

		epss = ObjectStorage.getExecutionPlanStatusStorage();
	}

	/**
	 * Re-fires the manager's update notice with the updated set index and a null old value.
	 */
	public void setUpdated(int updatedSet)
	{
		firePropertyChange(kOperationSetUpdatedPropertyName, null, updatedSet);
	}

	/**
	 * Example: 3 stored sets while creating gives 4, and index 3 is the new set.
	 */
	public int getNumSets()
	{
		int numSets = osm.getNumberOfOperationSets();
		if (isCreating())
			numSets++;
		
		return numSets;
	}
	
	/**
	 * Index equal to the stored count maps to the detail model's unsaved set only while creating;
	 * any other index goes to the manager, whose I/O failures propagate.
	 */
	public OperationSet getSetAtIndex(int index) throws IOException
	{
		if (isCreating() && index == osm.getNumberOfOperationSets())
			return detailModel.getOperationSet();
		return osm.getOperationSetAtIndex(index);
	}

	public OperationSetDetailModel getDetailModel()
	{
		return detailModel;
	}

	/**
	 * Returns false while creating, for an out-of-range selection such as -1, and for a set that
	 * has no OID yet.
	 */
	public boolean isCurrentSetDuplicatable()
	{
		OperationSet operationSetAtIndex = getOperationSetAtIndex(selectedSetNum);
		if (creating || operationSetAtIndex == null || operationSetAtIndex.getOID() == null)
			return false;
		return true;
	}

	/**
	 * Uses the same test as isCurrentSetDuplicatable.
	 */
	public boolean isCurrentSetDeletable()
	{
		OperationSet operationSetAtIndex = getOperationSetAtIndex(selectedSetNum);
		if (creating || operationSetAtIndex == null || operationSetAtIndex.getOID() == null)
			return false;
		return true;
	}
	
	/**
	 * A new set is editable; otherwise the manager decides for the selected index.
	 */
	public boolean isCurrentSetEditable()
	{
		if (creating)
			return true;
		return osm.isSetAtIndexEditable(selectedSetNum);
	}
	
	public boolean isCurrentSetSavable()
	{
		return detailModel.isSavable();
	}

	/**
	 * The range check uses the stored count only, so the creating slot and -1 both yield null;
	 * lookup failures are logged and also yield null.
	 */
	public OperationSet getOperationSetAtIndex(int setNum)
	{
		if (setNum >= osm.getNumberOfOperationSets() || setNum < 0)
			return null;
		try {
			return osm.getOperationSetAtIndex(setNum);
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}
	
	/**
	 * A stored set whose lookup fails gets an empty name so the array keeps one entry per index.
	 */
	public String [] getOperationSetNames()
	{
		// getNumSets() already counts the set being created
		String [] setNames = new String[getNumSets()];
		for (int curSetNum = 0; curSetNum < osm.getNumberOfOperationSets(); curSetNum++)
		{
			try {
				setNames[curSetNum] = osm.getOperationSetAtIndex(curSetNum).getName();
			} catch (RemoteException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				setNames[curSetNum] = "";
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				setNames[curSetNum] = "";
			}
		}
		
		if (creating)
		{
			// The creating slot is the last index and shows the localized placeholder name.
			setNames[osm.getNumberOfOperationSets()] = Internationalization.__("New");
		}
		return setNames;
	}
	
	/**
	 * True only when the manager has a schedule plan for the id; a null id or an I/O failure gives
	 * false.
	 */
	public boolean isScheduled(OperationSetID checkSetID)
	{
		try {
			if (checkSetID == null)
				return false;
			if (osm.getSchedulePlanForSet(checkSetID) == null)
				return false;
			return true;
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return false;
	}

	/**
	 * creating is set first so getNumSets already includes the new slot when list listeners react.
	 */
	public void createNewSet()
	{
		creating = true;
		firePropertyChange(kOperationSetsChangedPropertyName, true, false);
		// Selecting the stored count reaches internalSetOperationSet with a null set and a
		// non-negative index, which starts a new set in the detail model.
		setSelectedSet(osm.getNumberOfOperationSets());
		setEditing(true);
		firePropertyChange("changed", false, true);

	}
	
	/**
	 * Does nothing unless creating, so the list-changed event fires only on a real change.
	 */
	public void endCreating()
	{
		if (!creating)
			return;
		creating = false;
		firePropertyChange(kOperationSetsChangedPropertyName, true, false);
	}
	
	/**
	 * Runs in order: pass-phrase keys, id reset for a copy, removal of the unsaved row, default
	 * exclude rules for new sets, store, schedule sync, then reload of the detail model with
	 * editing and creating cleared.
	 */
	public void saveSet(boolean saveNewCopy) throws RemoteException, IOException, UserNotFoundException
	{
		OperationSet setToSave = detailModel.getOperationSet();
		if (setToSave instanceof BackupSet)
		{
			// Only the first destination is checked for password protection and given keys.
			BackupDest goDest = ((BackupSet)setToSave).getBackupDestinations()[0];
			// Keys are created from the entered pass phrase only once; a destination that already
			// has keys keeps them. If key creation throws, it is logged and the save stops with
			// an IOException.
			if (goDest.getOptions().isPasswordProtected() && goDest.getEncryptionKeys() == null)
			{
				// The key spec is built from the pass phrase entered in passPhraseEntryModel, and
				// the hint from the same model is stored beside the keys.
				PBEKeySpec passPhraseSpec = new javax.crypto.spec.PBEKeySpec(passPhraseEntryModel.getPassPhrase());
				try {
					EncryptionKeys newKeys = new EncryptionKeys(passPhraseSpec, true);
					goDest.setEncryptionKeys(newKeys);
					goDest.setEncryptionHint(passPhraseEntryModel.getHint());
				} catch (InvalidKeyException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (InvalidKeySpecException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (NoSuchPaddingException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IllegalStateException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IllegalBlockSizeException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (BadPaddingException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (NoSuchAlgorithmException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (NoSuchProviderException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
				if (goDest.getEncryptionKeys() == null)
					throw new IOException("Could not create encryption keys from the pass phrase");
			}
		}
		// With a null id the manager receives the set as it would a new one.
		if (saveNewCopy)
			oid = null;

		// The unsaved row sits at index equal to the stored count, so start and end are the same
		// index and one row is reported removed before the stored copy is added.
		if (isCreating())
		{
			ListDataEvent removeEvent = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, osm.getNumberOfOperationSets(),
					osm.getNumberOfOperationSets());
			fireListDataEvent(removeEvent);
		}
		// On Windows, new sets with a clone destination exclude the page, hibernation and swap
		// files by exact name.
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && detailModel.getBackupType() == BackupDestOption.BackupDestType.kCloneDest
				&& isCreating() == true)
		{
			setToSave.addExcludeRule(new NameEqualsRule("pagefile.sys", true, false));
			setToSave.addExcludeRule(new NameEqualsRule("hiberfil.sys", true, false));
			setToSave.addExcludeRule(new NameEqualsRule("swapfile.sys", true, false));
		}
		// For new non-clone sets, a source item whose string is exactly C:\Users adds three
		// exclude rules; this check does not test the OS type.
		if (detailModel.getBackupType() != BackupDestOption.BackupDestType.kCloneDest && isCreating() == true)
		{
			for(int i = 0; i < getNumOfSourceItems(); i++)
			{
				if (getSourceItemAt(i).toString().equals("C:\\Users"))
				{
					// The AppData path is built from the current user's home directory with a
					// backslash separator.
					File file = new File(SystemInfo.getSystemInfo().getUser().getHomeDirectory() + "\\AppData");
					setToSave.addExcludeRule(new SubDirectoryOfRule(file, true));
					setToSave.addExcludeRule(new NameRule("NTUSER", false, true));
					setToSave.addExcludeRule(new NameStartsWithRule(".", false, true));
					// Stops at the first match so the three rules are added once even if the item
					// appears twice.
					break;
				}
			}
		}
		// The returned set replaces the local one so its OID becomes the id used by later saves
		// and by schedule lookups.
		setToSave = osm.saveSet(setToSave, oid);
		OperationSetID operationSetID = (OperationSetID) setToSave.getOID();
		oid = operationSetID;
		// The schedule plan is touched only when the schedule model reports changes.
		if (scheduleModel.isChanged())
		{
			ScheduledExecutionPlan oldScheduledPlan = osm.getSchedulePlanForSet(operationSetID);
			if (scheduleModel.getNumEvents() > 0)
			{
				ScheduleEvent [] scheduleEvents = scheduleModel.getEventList(false);
				for (int curEventNum = 0; curEventNum < scheduleEvents.length; curEventNum++)
				{
					ScheduleEvent event = scheduleEvents[curEventNum];
					try {
						// Each event is registered with the power manager under the set's name;
						// where that feature is unsupported the stack trace is printed and the
						// loop goes on.
						SystemInfo.getSystemInfo().getPowerManager().addTasks(setToSave.getName(), event.getDateEvent(),
								event.getEventType().toString(),event.toString());
					} catch (FeatureNotSupportedException e) {
						e.printStackTrace();
					}
					// Volume-mounted events are rebuilt against the set's current volumes instead
					// of the volume saved in the event.
					if (event.getEventType() == ScheduleEvent.ScheduleEventType.kSourceVolumeMountedEvent ||
							event.getEventType() == ScheduleEvent.ScheduleEventType.kDestinationVolumeMountedEvent)
					{
						InitiatorEvent newEvent = null;
						if (((VolumeMountedEvent)event.getInitiatorEvent()).isSourceVolume())
						{
							Object [] sources = detailModel.getBackupSetSourceModel().getVolumesAndDirectories();
							// newEvent is overwritten on each Volume or ClientFile source, so the
							// last such source decides the volume; with none, newEvent stays null.
							for(int curSourceNum = 0; curSourceNum < sources.length; curSourceNum++)
							{
								if (sources[curSourceNum] instanceof Volume)
									newEvent = new VolumeMountedEvent((Volume)sources[curSourceNum]);
								if (sources[curSourceNum] instanceof ClientFile)
									newEvent = new VolumeMountedEvent(((ClientFile)sources[curSourceNum]).getVolume());
							}
							if (newEvent != null)
								((VolumeMountedEvent)newEvent).setSourceVolume(true);
						}
						else
						{
							Volume mountEventVolume = detailModel.getSelectedDestinationVolume();
							if (mountEventVolume == null)
							{
								// With no destination volume selected, the volume of the selected
								// destination directory is used.
								mountEventVolume = detailModel.getSelectedDestinationDirectory().getVolume();
							}
							newEvent = new VolumeMountedEvent(mountEventVolume);
						}	
						// When no volume was found the original event stays in the array.
						if (newEvent != null)
							scheduleEvents[curEventNum] = new ScheduleEvent(newEvent);
					}
				}
				// Plans are given the raw event objects from each ScheduleEvent.
				Object [] events = new Object[scheduleEvents.length];
				for (int curEventNum = 0; curEventNum < scheduleEvents.length; curEventNum++)
					events[curEventNum] = scheduleEvents[curEventNum].getEvent();

				// An existing plan only gets its events replaced; otherwise a new plan is created
				// with a fresh action and, for networked filesystems, the current user.
				if (oldScheduledPlan != null)
					osm.changeScheduledPlanEvents((ExecutionPlanID)oldScheduledPlan.getOID(), events);
				else
				{
					ExecutionAction action = createActionForSet(setToSave);
					User executeAsUser = null;
					if (mustAccessAsUser(setToSave))
					{
						logger.debug("Setting user to run as as "+MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
						executeAsUser = MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser();
					}
					osm.createScheduledExecutionPlan(setToSave.getName(), action, executeAsUser, events);
				}
			}
			else
			{
				// When every event was removed, an existing plan is deleted; with no plan, nothing
				// is done.
				if (oldScheduledPlan != null)
					osm.deleteExecutionPlan((ExecutionPlanID)oldScheduledPlan.getOID());
			}
		}
		// The plan is read again so the detail model shows the schedule as it is after the changes
		// above.
		ScheduledExecutionPlan scheduledPlan = osm.getSchedulePlanForSet(operationSetID);
		detailModel.setOperationSet(this, setToSave, scheduledPlan);
		setEditing(false);
		creating = false;
		// Called with null so the selection is recomputed without forwarding a list event.
		osmChange(null);
		// Old value -1 marks this as a save notice for the selected index.
		firePropertyChange(kOperationSetUpdatedPropertyName, -1, selectedSetNum);
	}
	
	/**
	 * Returns true only when the index differs and no listener vetoed; the same index returns
	 * false without reloading, which is why revert calls internalSetOperationSet directly.
	 */
	public boolean setSelectedSet(int operationSetIndex)
	{
		
		if (operationSetIndex != selectedSetNum)
		{
			return internalSetOperationSet(operationSetIndex);
		}
		return false;
	}
	
	/**
	 * Searches stored sets by OID and selects the first match; a lookup failure is logged and the
	 * search goes on, and no match leaves the selection unchanged.
	 */
	public void setSelectedSet(ObjectID operationSetID)
	{
		for (int checkSetNum = 0; checkSetNum < osm.getNumberOfOperationSets(); checkSetNum++)
		{
			try {
				if (osm.getOperationSetAtIndex(checkSetNum).getOID().equals(operationSetID))
				{
					internalSetOperationSet(checkSetNum);
					return;
				}
			} catch (RemoteException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}
	
	public void revert()
	{
		internalSetOperationSet(selectedSetNum);
	}
	
	/**
	 * Listeners can refuse the change by throwing PropertyVetoException from the vetoable event;
	 * then no state changes and false is returned.
	 */
	private boolean internalSetOperationSet(int operationSetIndex)
	{
		try {
			fireVetoablePropertyChange(kSelectedOperationSetIndexPropertyName, selectedSetNum, operationSetIndex);
			if (creating)
			{
			}
			// Null means the index is the creating slot, beyond it, or negative.
			OperationSet inSet = getOperationSetAtIndex(operationSetIndex);
			detailModel.setScheduleModel(scheduleModel);
			// Selection and run flags change before the detail model is loaded, so listeners fired
			// during loading see the new index.
			selectedSetNum = operationSetIndex;
			ignoreFastStartInfo = false;
			forceNewBaseLine = false;
			if (inSet != null)
			{
				// Selecting a stored set drops any unsaved new row.
				endCreating();
				oid = (OperationSetID) inSet.getOID();
				try {
					ScheduledExecutionPlan schedulePlan = osm.getSchedulePlanForSet(oid);
					detailModel.setOperationSet(this, inSet, schedulePlan);
				} catch (RemoteException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
				detailModel.setStatuses(getStatusesForOperationSet(inSet));
				setEditing(false);
				// Editability comes from the manager for this index, not from
				// isCurrentSetEditable.
				detailModel.setEditable(osm.isSetAtIndexEditable(operationSetIndex));
			}
			else
			{
				oid = null;
				// A non-negative index with no stored set is the creating slot, so the detail
				// model starts a fresh set; -1 clears both flags and leaves the detail model as it
				// was.
				if (operationSetIndex >= 0)		//This is so we don't muck when selectedSetNum is elsewhere
				{
					detailModel.newOperationSet(this);
					creating = true;
					// editing is assigned directly here, so no editing event fires on this path.
					editing = false;
				}
				else
				{
					creating = false;
					editing = false;
				}
				// The list is announced as changed because the row count may have changed with the
				// creating flag.
				firePropertyChange(kOperationSetListPropertyName, false, true);
			}
			firePropertyChange(kOperationSetPropertyName, false, true);
			return true;
		} catch (PropertyVetoException e) {
			return false;
		}
	}
	public int getSelectedSetNum() 
	{
		return selectedSetNum;
	}

	/**
	 * Keeps the same set selected across manager list changes when the detail model has no unsaved
	 * changes; with unsaved changes it selects the last stored index, which is -1 when no sets
	 * remain.
	 */
	public void osmChange(ListDataEvent event)
	{
		try {
			if (!detailModel.isChanged())
			{
				OperationSet selectedSet = null;
					if (osm.getNumberOfOperationSets() > 0 && selectedSetNum !=-1) 
					{
						// The detail model's set is preferred, with a lookup by index as fallback.
						selectedSet = detailModel.getOperationSet();
						if (selectedSet == null)
							selectedSet = getOperationSetAtIndex(selectedSetNum);
					}
				OperationSet [] setCache = osm.getOperationSets();
				int newSelectedSetNum = -1;
				if (selectedSet != null)
				{
					int newSetIndex = -1;
					// Found by equality in a fresh array; there is no break, so the last equal
					// entry wins. Example: the selection was at index 2 and the set at index 0 was
					// removed, so it is found at 1 and 1 is selected.
					for (int curSetNum = 0; curSetNum < setCache.length; curSetNum++)
					{
						if (setCache[curSetNum].equals(selectedSet))
							newSetIndex = curSetNum;
					}
					// A selected set that disappeared moves the selection to index 0.
					if (newSetIndex == -1)
						newSelectedSetNum = 0;
					else
						newSelectedSetNum = newSetIndex;
				}
				else
				{
					// newSelectedSetNum is still -1 here, so with no previous selection the result
					// stays -1.
					if (newSelectedSetNum !=-1 && setCache.length > 0)
						newSelectedSetNum = 0;
					else
						newSelectedSetNum = -1;
				}
				// The list event is forwarded before reselecting so views see the new row count
				// first.
				if (event != null)
					fireListDataEvent(event);
				// setSelectedSet skips the reload when the index did not change.
				setSelectedSet(newSelectedSetNum);
			}
			else
			{
				if (event !=null)
					fireListDataEvent(event);
				setSelectedSet(osm.getNumberOfOperationSets()-1);
			}
		} catch (RemoteException e) {
			Logger exceptionLogger = Logger.getLogger(getClass());
    		exceptionLogger.error(new ErrorLogMessage("Caught exception RemoteException"), e);
		} catch (IOException e) {
			Logger exceptionLogger = Logger.getLogger(getClass());
    		exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
		} catch (UserNotFoundException e) {
			Logger exceptionLogger = Logger.getLogger(getClass());
    		exceptionLogger.error(new ErrorLogMessage("Caught exception UserNotFoundException"), e);
		}
	}
	
	public boolean isEditing()
	{
		return editing;
	}
	/**
	 * The path that notifies listeners of editing changes; internalSetOperationSet sets the field
	 * directly on its new-set path.
	 */
	public void setEditing(boolean newEditing)
	{
		boolean oldEditing = editing;
		
		editing = newEditing;
		firePropertyChange(this, kEditingPropertyName, oldEditing, editing);	
		
	}

	public boolean isCurrentSetSchedulable()
	{
		return detailModel.isSchedulable();
	}

	/**
	 * Only stored, editable sets can be renamed.
	 */
	public boolean isCurrentSetRenameable()
	{
		if (creating || !isCurrentSetEditable())
			return false;
		return true;
	}
	
	public boolean isCurrentSetRunnable()
	{
		return detailModel.isRunnable();
	}

	public boolean isCreating()
	{
		return creating;
	}
	
	/**
	 * The veto check uses the index the copy would take, the stored count; when vetoed, the
	 * current selection index is returned and nothing is copied.
	 */
	public int duplicateSet(int duplicateNum) throws RemoteException, IOException, UserNotFoundException
	{
		try {
			fireVetoablePropertyChange(kSelectedOperationSetIndexPropertyName, selectedSetNum, osm.getNumberOfOperationSets());
		} catch (PropertyVetoException e) {
			return selectedSetNum;
		}
		OperationSet setToDuplicate = osm.getOperationSetAtIndex(duplicateNum);
		// The copy's name is the original name plus a localized suffix, and the manager's return
		// value is passed on as is.
		String newName = setToDuplicate.getName() + Internationalization.__(" Copy");
		return osm.duplicateSet(setToDuplicate, newName);
	}

	/**
	 * The set comes from the detail model rather than from an index; the rename is logged before
	 * the editability check, and a non-editable set returns silently.
	 */
	public void renameSet(String newName) throws RemoteException, IOException
	{
		OperationSet workSet = getSelectedSet();
 		logger.debug(new DebugLogMessage("Renaming set {0} to {1}", workSet.getName(), newName));
		if (!isCurrentSetEditable())
		{
			logger.debug(Internationalization.__("Set is not editable"));
			return;
		}
		osm.renameSet(workSet, newName);
	}
	
	/**
	 * Indexes below getNumSets are accepted, so the creating slot can be deleted too; that case
	 * just ends creating.
	 */
	public void deleteSet(int deleteSetNum)
	{
		if (deleteSetNum < getNumSets())
		{
			try {
				fireVetoablePropertyChange(kDeleteOperationSetAtIndexPropertyName, -1, deleteSetNum);
				try {
					if (deleteSetNum < osm.getNumberOfOperationSets())
					{
						try 
						{
							// Power-manager tasks registered under the set's name are removed
							// before the set itself; an unsupported feature prints a stack trace
							// and deletion goes on.
							SystemInfo.getSystemInfo().getPowerManager().removeAllTasks(getOperationSetAtIndex(deleteSetNum).getName());
						} catch (FeatureNotSupportedException e) {
							e.printStackTrace();
						}
						osm.removeOperationSet(getOperationSetAtIndex(deleteSetNum));
					}
					else
					endCreating();
				} catch (RemoteException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception RemoteException"), e);
				} catch (IOException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				} catch (UserNotFoundException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception UserNotFoundException"), e);
				}
			} catch (PropertyVetoException e) {
			}
		}
	}
	public void moveSet(int startIndex, int moveToIndex)
	{
		osm.moveOperationSet(startIndex, moveToIndex);
	}
	
	
	/**
	 * Builds the action that runs a set: an encrypted backup action when the first destination is
	 * password protected, a plain backup action otherwise, and a synchronization action for sync
	 * sets; other types and any exception give null.
	 */
	ExecutionAction createActionForSet(OperationSet goSet)
	{
		try {
			logger.debug("Checking for what user to run as");
			// Here the user check only logs; callers pick the user to run as.
			if (mustAccessAsUser(goSet))
			{
				logger.debug("Setting user to run as as "+MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
			}
			ExecutionAction execAction = null;
			if (goSet instanceof BackupSet)
			{
				
				BackupDest goDest = ((BackupSet)goSet).getBackupDestinations()[0];
				BackupExecutionAction newBackupAction;
				if (goDest.getOptions().isPasswordProtected())
				{
					newBackupAction = new EncryptedBackupExecutionAction();
				}
				else
					newBackupAction = new BackupExecutionAction();
				newBackupAction.setBackupSet((BackupSet)goSet);
				// The baseline and fast-start flags come from this model's current values.
				newBackupAction.setForceBaseLine(forceNewBaseLine);
				newBackupAction.setIgnoreFastStartInfo(ignoreFastStartInfo);
				execAction = newBackupAction;
				logger.info(new InfoLogMessage("Backup set = \"{0}\", id = {1}", new Serializable[]{((BackupSet)goSet).getName(), ((BackupSet)goSet).getOID()}));
			}
			if (goSet instanceof SynchronizationSet)
			{
				SynchronizationExecutionAction newSyncAction = new SynchronizationExecutionAction();
				newSyncAction.setSynchronizationSet((SynchronizationSet)goSet);
				
				execAction = newSyncAction;
				logger.info(new InfoLogMessage("Synchronization set = \"{0}\", id = {1}", new Serializable[]{((SynchronizationSet)goSet).getName(), ((SynchronizationSet)goSet).getOID()}));
			}
			return execAction;
		} catch (Exception ex)
		{
			logger.error(new ErrorLogMessage("Caught exception creating execution action"), ex);
		}
		return null;
	}
	
	boolean mustAccessAsUser(ClientFile checkFile)
	{
		return mustAccessAsUser(checkFile.getVolume());
	}
	
	/**
	 * Volumes on afpfs, smbfs or cifs filesystems need the client user.
	 */
	boolean mustAccessAsUser(Volume checkVolume)
	{
		if (checkVolume.getFsType().equals("afpfs") || checkVolume.getFsType().equals("smbfs") || checkVolume.getFsType().equals("cifs"))
		{
			// Networked filesystems are accessed with the client user's credentials
			return true;
		}
		return false;
	}

	
	/**
	 * Returns true when any backup source without a file list, or any local non-CD/DVD destination
	 * root, is on such a volume; for sync sets, when the primary or secondary local root is.
	 */
	boolean mustAccessAsUser(OperationSet checkSet)
	{
		if (checkSet instanceof BackupSet)
		{
			BackupSet checkBackupSet = (BackupSet)checkSet;
			BackupSrc [] srcs = checkBackupSet.getBackupSrcs();
			for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
			{
				// Sources with a file list are skipped; others are checked by volume, or by root
				// when no volume is set.
				if (srcs[curSrcNum].getFileList() == null)
				{
					if (srcs[curSrcNum].getSourceVolume() != null)
					{
						if (mustAccessAsUser(srcs[curSrcNum].getSourceVolume()))
							return true;
					}
					else
					{
						if (mustAccessAsUser(srcs[curSrcNum].getBackupSrcRoot()))
							return true;
					}
				}
			}
			BackupDest [] dests = checkBackupSet.getBackupDestinations();
			for (int curDestNum = 0; curDestNum < dests.length; curDestNum++)
			{
				if (dests[curDestNum] instanceof LocalFSBackupDest && !(dests[curDestNum] instanceof LocalCDDVDBackupDest))
				{
					LocalFSBackupDest curDest = (LocalFSBackupDest)dests[curDestNum];
					if (!(curDest instanceof LocalCDDVDBackupDest))
					{
						if (mustAccessAsUser(curDest.getRoot()))
							return true; 
					}
				}
			}
		}
		if (checkSet instanceof SynchronizationSet)
		{
			SynchronizationSet checkSyncSet = (SynchronizationSet)checkSet;
			BackupDest primary = checkSyncSet.getPrimary();
			if (primary instanceof LocalFSBackupDest)
			{
				if (mustAccessAsUser(((LocalFSBackupDest)primary).getRoot()))
					return true;
			}
			BackupDest secondary = checkSyncSet.getSecondary();
			if (secondary instanceof LocalFSBackupDest)
			{
				if (mustAccessAsUser(((LocalFSBackupDest)secondary).getRoot()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Queues an immediate run for the set held by the detail model, with the current user when a
	 * networked volume is involved; any failure is logged only.
	 */
	void createAndExecuteBackupSet()
	{
		try
		{
			logger.info(Internationalization.__("Creating plan for immediate execution"));
			OperationSet goSet = detailModel.getOperationSet();
			ExecutionAction action = createActionForSet(goSet);
			User executeAsUser = null;
			if (mustAccessAsUser(goSet))
			{
				logger.debug("Setting user to run as as "+MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
				executeAsUser = MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser();
			}
			osm.createImmediateExecutionPlan(goSet.getName(), action, executeAsUser);
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	public PassPhraseEntryModel getPassPhraseEntryModel() {
		return passPhraseEntryModel;
	}
	public OperationSet getSelectedSet()
	{
		return detailModel.getOperationSet();
	}
	public Object getSourceItemAt(int index)
	{
		return detailModel.getSourceItemAt(index);
	}
	public int getNumOfSourceItems()
	{
		return detailModel.getNumberOfSourceItems();
	}
	public SinglePassPhraseEntryModel getSinglePassPhraseEntryModel() {
		return singlePassPhraseEntryModel;
	}

	public boolean isForceNewBaseLine() {
		return forceNewBaseLine;
	}

	public void setForceNewBaseLine(boolean forceNewBaseLine) {
		this.forceNewBaseLine = forceNewBaseLine;
	}

	public boolean isIgnoreFastStartInfo() {
		return ignoreFastStartInfo;
	}

	public void setIgnoreFastStartInfo(boolean ignoreFastStartInfo) {
		this.ignoreFastStartInfo = ignoreFastStartInfo;
	}

	public ScheduleEventListModel getScheduleListModel() {
		return scheduleModel;
	}

	/**
	 * Needs setExecutorControl to have been called first; a remote failure reports false.
	 */
	public boolean isCurrentSetRunningOrQueued()
	{
		try {
			return executorControl.isRunningOrQueuedForImmediate(detailModel.getOperationSet());
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return false;
	}
	
	public void setExecutorControl(ExecutorControl executorControl)
	{
		this.executorControl = executorControl;
	}
	/**
	 * The cache is also handed to the detail model so both use the same one.
	 */
	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache) {
		getDetailModel().setIndelibleVolumeCache(indelibleVolumeCache);
		this.indelibleVolumeCache = indelibleVolumeCache;
	}

	public IndelibleVolumeCache getIndelibleVolumeCache() {
		return indelibleVolumeCache;
	}

	public boolean jobExecuting()
	{
		return parent.jobExecuting();
	}

	/**
	 * Out-of-range indexes give an empty array through getStatusesForOperationSet.
	 */
	public ExecutionPlanStatus[] getStatusesForIndex(int curOperationSetNum) 
	{
		OperationSet curOperationSet = getOperationSetAtIndex(curOperationSetNum);
		return getStatusesForOperationSet(curOperationSet);
	}

	/**
	 * A null set or any failure gives an empty array instead of propagating.
	 */
	public ExecutionPlanStatus [] getStatusesForOperationSet(OperationSet curOperationSet)
	{
		ExecutionPlanStatus [] returnStatuses = new ExecutionPlanStatus[0];
		if (curOperationSet != null)
		{
			try 
			{
				returnStatuses = osm.getStatusesForOperationSet(curOperationSet.getOID());
			} catch (Exception e) 
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return returnStatuses;
	}
	
	/**
	 * Refreshes on the first status and on each change into kIdle. Example: running to idle
	 * refreshes, idle to running does not, and idle to idle does not.
	 */
	public void setExecutorStatus(EngineStatus newExecutorStatus)
	{
		if (oldExecutorStatus == null || (!oldExecutorStatus.equals(newExecutorStatus) && newExecutorStatus.equals(EngineStatus.kIdle)))
		{
			firePropertyChange(kExecutionStatusChanged, false, true);
			// Only a stored selection gets its statuses reloaded; the creating slot yields null
			// here.
			OperationSet curOperationSet = getOperationSetAtIndex(selectedSetNum);
			if (curOperationSet != null)
			{
				detailModel.setStatuses(getStatusesForOperationSet(curOperationSet));
			}
		}
		// Stored after the check so the next call compares against this status.
		oldExecutorStatus = newExecutorStatus;
	}

	public boolean isSavable() {
		return detailModel.isSavable();
	}

	/**
	 * Saved as the level's number in string form and written to disk at once; a write failure is
	 * logged.
	 */
	public void setListDetailLevel(OperationSetInfoListViewIF.OperationSetInfoListDetailLevel listDetailLevel) 
	{
		IndelibleClientPreferences.getUIPreferences().setProperty(kOperationSetInfoLevelPropertyName, Integer.toString(listDetailLevel.getLevelNum()));
		try {
			IndelibleClientPreferences.storeUIPreferences();
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	/**
	 * A missing value reads as "0"; an unparsable value falls back to kLow.
	 */
	public OperationSetInfoListViewIF.OperationSetInfoListDetailLevel getListDetailLevel() 
	{
		
		String detailLevelStr = IndelibleClientPreferences.getUIPreferences().getProperty(kOperationSetInfoLevelPropertyName,
				"0");
		try
		{
			int detailLevelNum = Integer.parseInt(detailLevelStr);
			return OperationSetInfoListViewIF.OperationSetInfoListDetailLevel.operationSetInfoListDetailLevelForIndex(detailLevelNum);
		} catch (NumberFormatException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return OperationSetInfoListViewIF.OperationSetInfoListDetailLevel.kLow;
	}

	/**
	 * The welcome view shows when the stored value is exactly "Y", which is also the default.
	 */
	public boolean getShowWelcomeView() {
		String showWelcomeViewStr = IndelibleClientPreferences.getUIPreferences().getProperty(kShowWelcomeViewPropertyName,
				"Y");
		if (showWelcomeViewStr.equals("Y"))
			return true;
		else
			return false;
	}

	/**
	 * true stores "N" and false stores "Y", and the preferences are written at once; a write
	 * failure is logged.
	 */
	public void setDoNotShowWelcomeView(boolean doNotShowSelection)
	{
		if (doNotShowSelection)
			IndelibleClientPreferences.getUIPreferences().setProperty(kShowWelcomeViewPropertyName, "N");
		else
			IndelibleClientPreferences.getUIPreferences().setProperty(kShowWelcomeViewPropertyName, "Y");

		try {
			IndelibleClientPreferences.storeUIPreferences();
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		
	}

}
