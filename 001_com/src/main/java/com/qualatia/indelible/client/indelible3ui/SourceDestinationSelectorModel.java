/*
 * Backs a selector where the user picks what to back up or synchronize and where it goes. It keeps
 * the destination option bits, incremental level, destination kind and encryption data, and it
 * owns child selector models for each source and destination form. Listeners wired in the
 * constructor re-fire child selections as "source", "destination" and "changed" events. The
 * setters check each backup type against its option and destination kind, and switching into or
 * out of synchronize copies the first source and the destination between the synchronize models
 * and the backup models. getBackupDestination then builds a BackupDest from whichever model
 * matches the current type and destination kind.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleFSBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupDestOption.BackupDestType;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.IgnoreSourcePropertyChangeAdapter;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Every public setter has an overload without a source that passes this. The source is handed on
 * to setChanged and to the fired events, so listeners can tell which component made the change.
 */
public class SourceDestinationSelectorModel extends IndelibleChangeModel
{
	/**
	 * Used only to ask the user whether to load existing destination info. It is dereferenced
	 * without a null check, so setController must run before a destination with info is picked
	 * while alwaysReadInfo is false.
	 */
	private BackupDestinationSelectorController controller;
	/**
	 * Synchronize mode uses this single-selection model for its source, while the other types use
	 * backupSetSourceModel, which holds several items.
	 */
	protected VolumeDirectorySelectorModel synchronizeSetSourceModel;
	protected MultipleDVSelectorModel backupSetSourceModel;
	/**
	 * backupVDModel is the destination for every type except synchronize, which uses
	 * synchronizeVDModel.
	 */
	protected VolumeDirectorySelectorModel backupVDModel, synchronizeVDModel;
	protected CDDVDDestinationSelectorModel cdModel;
	protected IndelibleBackupServerSelectorModel indelibleFSModel;
	protected IndelibleCloudSelectorModel indelibleCloudModel;
	/**
	 * Each setter builds a new BackupDestOption instead of changing the current one, so the
	 * previous object can still serve as the old value when change events are fired.
	 */
	private BackupDestOption options;
	/**
	 * setBackupType sets this to -1 for every type except incremental and removable versioned. The
	 * UI mapping sets 0 for a full backup and 1 for an incremental one.
	 */
	private int incrementalLevel;
	/**
	 * When true, an existing destination's info is loaded without asking, and a destination with
	 * no info gets clone options.
	 */
	private boolean alwaysReadInfo;
	private boolean createNewDirectoriesChangeable = true;
	/**
	 * getBackupDestination switches on this for every type except synchronize, which always uses a
	 * volume/directory destination.
	 */
	private DestinationType backupDestType = DestinationType.kVolumeDestination;
	/**
	 * Starts false, so getCreateNewDirectoriesChangeable returns false until setEditable(true) is
	 * called.
	 */
	private boolean editable;
	/**
	 * When true, setBackupType swaps between the versioned and removable-versioned types to match
	 * the current destination kind.
	 */
	private boolean correctVersionedType;
	private String encryptionHint;
	private EncryptionKeys encryptionKeys;
	/**
	 * Fetched once from the MVC factory in the constructor and returned as that same array.
	 */
	private DestinationType supportedDestinationTypes[];


	/**
	 * Names of the properties this model fires; listeners register against these strings.
	 */
	public static final String kCreateNewDirectoriesChangeablePropertyName = "createNewDirectoriesChangeable";
	public static final String kMissingItemsActionPropertyName = "missingItemsAction";
	public static final String kCreateNewFoldersPropertyName = "createNewFolders";
	public static final String kBackupTypePropertyName = "backupType";
	public static final String kPasswordProtectedPropertyName = "passwordProtected";
	public static final String kCompressedPropertyName = "compressed";
	public static final String kIncrementalLevelPropertyName = "incrementalLevel";
	public static final String kDestinationPropertyName = "destination";	// Backup Destination
	public static final String kSourcePropertyName = "source";				// Backup Source
	public static final String kBackupDestinationTypePropertyName = "backupDestinationType";
	public static final String kEditablePropertyName = "editable";

	
	/**
	 * The listeners are registered here before any selection exists, so every later change in a
	 * child model passes through this model.
	 */
	public SourceDestinationSelectorModel(boolean inAlwaysReadInfo, boolean correctVersionedType)
	{
		super();
		this.correctVersionedType = correctVersionedType;
		backupVDModel = new VolumeDirectorySelectorModel();
		// A new backup destination selection runs the whole destination check, which may load
		// options from info already stored there.
		backupVDModel.addPropertyChangeListener("selected", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				destinationSelected(false);
			}
			
		});
		// A veto of a backup destination change is re-fired as a veto on "destination" with the
		// child's source and values. A listener that throws here blocks the child's selection.
		backupVDModel.addVetoableChangeListener("selected", new VetoableChangeListener()
		{
			public void vetoableChange(PropertyChangeEvent evt)
					throws PropertyVetoException
			{
				fireVetoablePropertyChange(evt.getSource(), kDestinationPropertyName, evt.getOldValue(), evt.getNewValue());
			}

			
		});

		// The synchronize destination follows the same path with the synchronize flag set, so
		// destinationSelected reads synchronizeVDModel.
		synchronizeVDModel = new VolumeDirectorySelectorModel();
		synchronizeVDModel.addPropertyChangeListener("selected", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				destinationSelected(true);
			}
			
		});
		
		cdModel = new CDDVDDestinationSelectorModel();
		// The changed flag is only ever set from these child events, never cleared. A child that
		// reports not changed leaves this model as it is.
		cdModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (cdModel.isChanged())
					setChanged(evt.getSource(), true);	
			}
			
		});
		indelibleFSModel = new IndelibleBackupServerSelectorModel();
		indelibleFSModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (indelibleFSModel.isChanged())
					setChanged(evt.getSource(), true);	
			}
			
		});
		// An Indelible server selection also runs destinationSelected(false), which reads
		// backupVDModel and not indelibleFSModel. A second listener registered below re-fires it
		// as a source change.
		indelibleFSModel.addPropertyChangeListener("selected", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				destinationSelected(false);
			}
			
		});
		
		indelibleCloudModel = new IndelibleCloudSelectorModel();
		indelibleCloudModel.addPropertyChangeListener("changed", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				if (indelibleCloudModel.isChanged())
					setChanged(evt.getSource(), true);	
			}
			
		});
		
		backupSetSourceModel = new MultipleDVSelectorModel();
		synchronizeSetSourceModel = new VolumeDirectorySelectorModel();
		// All six add and remove events become one vetoable "source" event, so a single veto
		// listener can guard any change to the source set.
		backupSetSourceModel.addVetoableChangeListener("volumeAdded",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});
		
		backupSetSourceModel.addVetoableChangeListener("directoryAdded",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});

		backupSetSourceModel.addVetoableChangeListener("fileListAdded",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});
		backupSetSourceModel.addVetoableChangeListener("volumeRemoved",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});
		
		backupSetSourceModel.addVetoableChangeListener("directoryRemoved",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});

		backupSetSourceModel.addVetoableChangeListener("fileListRemoved",
				new VetoableChangeListener()
				{
					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException
					{
						fireVetoableSourceChanged();
					}
				});
		
		// After an add or remove is accepted, the same six events are re-fired as a plain "source"
		// change.
		backupSetSourceModel.addPropertyChangeListener("volumeAdded",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		
		backupSetSourceModel.addPropertyChangeListener("directoryAdded",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		backupSetSourceModel.addPropertyChangeListener("fileListAdded",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		backupSetSourceModel.addPropertyChangeListener("volumeRemoved",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		
		backupSetSourceModel.addPropertyChangeListener("directoryRemoved",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		backupSetSourceModel.addPropertyChangeListener("fileListRemoved",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		
		indelibleFSModel.addPropertyChangeListener("selected",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});
		indelibleCloudModel.addPropertyChangeListener("selected",
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						fireSourceChanged();
					}
				});


		// These are the starting option bits; reset() starts from a different value, 386.
		options = new BackupDestOption(258);
		alwaysReadInfo = inAlwaysReadInfo;
		// This needs the MVC factory to be set up before any model of this kind is built.
		this.supportedDestinationTypes = MVCFactory.getMVCFactory().getSupportedDestinationTypes();
	}

	/**
	 * It always passes false then true, so the event carries differing old and new values whatever
	 * changed.
	 */
	protected void fireVetoableSourceChanged() throws PropertyVetoException
	{
		fireVetoablePropertyChange(SourceDestinationSelectorModel.kSourcePropertyName, false, true);
	}

	protected void fireSourceChanged()
	{
		firePropertyChange(kSourcePropertyName, false, true);
	}

	public VolumeDirectorySelectorModel getBackupVDModel()
	{
		return backupVDModel;
	}

	public VolumeDirectorySelectorModel getSynchronizeVDModel()
	{
		return synchronizeVDModel;
	}

	public CDDVDDestinationSelectorModel getCDModel()
	{
		return cdModel;
	}

	public IndelibleBackupServerSelectorModel getIndelibleFSModel()
	{
		return indelibleFSModel;
	}

	public IndelibleCloudSelectorModel getIndelibleCloudModel() {
		return indelibleCloudModel;
	}

	public MultipleDVSelectorModel getBackupSetSourceModel()
	{
		return backupSetSourceModel;
	}
	
	public VolumeDirectorySelectorModel getSynchronizeSetSourceModel()
	{
		return synchronizeSetSourceModel;
	}

	public void setController(
			BackupDestinationSelectorController newController)
	{
		controller = newController;		
	}

	public void setCompressed(boolean newState)
	{
		setCompressed(this, newState);
	}
	
	/**
	 * Bit 0x4 holds compression, so optionVal 0x100 with newState true becomes 0x104. The option
	 * events fire before the clone check, so listeners first see compression together with the
	 * clone type and then see a second event when the type changes.
	 */
	public void setCompressed(Object source, boolean newState)
	{
		BackupDestOption oldOptions = options;
		int optionVal = options.getOptionVal();
		if (newState)
			optionVal |= 4;
		else
			optionVal &= ~4;
		options = new BackupDestOption(optionVal);
		fireOptionChangeEvents(oldOptions, options);
		// If compression is turned on while the type is clone, the type drops to simple copy.
		// Since setBackupType with clone clears compression, the two setters cannot keep calling
		// each other.
		if (options.isCompressed())
		{
			// We cannot create a clone with compression
			if (options.getBackupType() == BackupDestType.kCloneDest)
				setBackupType(BackupDestType.kSimpleCopyDest);	// If we are already a simple copy dest, the setter
															// ensures that there will be no side effects
		}
		setChanged(source, true);
	}
	
	public void setPasswordProtected(boolean newState)
	{
		setPasswordProtected(this, newState);
	}
	
	/**
	 * Bit 0x20 holds password protection, for example 0x104 with newState true becomes 0x124. A
	 * clone is moved to simple copy in the same way as for compression.
	 */
	public void setPasswordProtected(Object source, boolean newState)
	{
		BackupDestOption oldOptions = options;
		int optionVal = options.getOptionVal();
		if (newState)
			optionVal |= 0x20;
		else
			optionVal &= ~0x20;
		options = new BackupDestOption(optionVal);
		fireOptionChangeEvents(oldOptions, options);
		if (options.isPasswordProtected())
		{
			// We cannot create a clone with password protection either
			if (options.getBackupType() == BackupDestType.kCloneDest)
				setBackupType(source, BackupDestType.kSimpleCopyDest);	// If we are already a simple copy dest, the setter
															// ensures that there will be no side effects
		}
		setChanged(source, true);
	}
	
	public void setBackupType(BackupDestType newBackupType)
	{
		setBackupType(this, newBackupType);
	}
	
	public void setBackupType(UIBackupType newBackupType)
	{
		setBackupType(this, newBackupType);
	}
	
	/**
	 * The UI choices map onto backup types. Full and incremental both become the incremental type
	 * and are told apart only by the level, 0 or 1. The level is set first because setBackupType
	 * leaves it untouched for the incremental type.
	 */
	public void setBackupType(Object source, UIBackupType newBackupType)
	{
		switch(newBackupType)
		{
		case kSimpleCopy:
			setBackupType(source, BackupDestType.kSimpleCopyDest);
			break;
		case kCloneCopy:
			setBackupType(source, BackupDestType.kCloneDest);
			break;
		case kVersionedCopy:
			setBackupType(source, BackupDestType.kVersionedDest);
			break;
		case kSynchronize:
			setBackupType(source, BackupDestType.kSynchronize);
			break;
		case kFullBackup:
			setIncrementalLevel(0);
			setBackupType(source, BackupDestType.kIncrementalDest);
			break;
		case kIncrementalBackup:
			setIncrementalLevel(1);
			setBackupType(source, BackupDestType.kIncrementalDest);
			break;
		}
		
	}
	
	/**
	 * The per-type side effects run first and fire their own events while the old type bits are
	 * still in options. The type bits are written last, so getBackupType and
	 * getNumberOfSourceItems still report the old type inside this method.
	 */
	public void setBackupType(Object source, BackupDestType newBackupType)
	{
		BackupDestType oldBackupType = options.getBackupType();
		switch(newBackupType)
		{
		// Synchronize and clone both clear new folders, compression and password. The clear calls
		// find no clone type yet, so they do not loop back here.
		case kSynchronize:
			// For a synchronize you can't do password protection or compression
			setCreateNewFolders(source, false);
			setCompressed(source, false);
			setPasswordProtected(source, false);
			break;
		case kCloneDest:
			// You can't use compression with a clone
			setCompressed(source, false);
			setPasswordProtected(source, false);
			setCreateNewFolders(source, false);
			break;
		case kSimpleCopyDest:
			break;
		case kVersionedDest:
			// The destination kind is already stored by the time setBackupDestType calls here, so
			// a CD destination turns a plain versioned request into removable versioned with level
			// 1. Both versioned types also reset the missing-items action to 256.
			if (correctVersionedType && backupDestType == DestinationType.kCDDVDDestination)	// Writing directly to a CD uses the removable versioned type
			{
				newBackupType = BackupDestType.kVersionedRemovableDest;
				setIncrementalLevel(1);
			}
			setMissingItemsAction(source, 256);
			break;
		case kVersionedRemovableDest:
			// The reverse swap: on a volume destination a removable-versioned request is stored as
			// plain versioned, and the level is still set to 1.
			if (correctVersionedType && backupDestType == DestinationType.kVolumeDestination)	// Writing to a volume uses the plain versioned type
				newBackupType = BackupDestType.kVersionedDest;
			setMissingItemsAction(source, 256);
			setIncrementalLevel(1);
			break;
		case kIncrementalDest:
			setCreateNewFolders(source, false);
			break;
			
		default:
			// Only the six types handled above are accepted, and any other value throws before
			// options is touched.
			throw new IllegalArgumentException(newBackupType + " is not a valid backup type");
		}
		// On entering synchronize, the first backup source and the backup destination are copied
		// into the synchronize models, and an empty side clears the matching synchronize
		// selection. getNumberOfSourceItems still counts backupSetSourceModel here because the
		// type bits have not been written yet.
		if (newBackupType == BackupDestType.kSynchronize && oldBackupType != BackupDestType.kSynchronize)
		{
			// Switching to synchronize - move the first item into synchronize
			if (getNumberOfSourceItems() > 0)
			{
				// Only item 0 is copied, and backupSetSourceModel itself is left unchanged, so its
				// other items come back untouched if the user leaves synchronize without a new
				// selection.
				Object sourceObject = backupSetSourceModel.getItemAt(0);
				try
				{
					// A source that is neither a ClientFile nor a Volume is skipped here, and the
					// synchronize source keeps its previous selection.
					if (sourceObject instanceof ClientFile)
					{
						synchronizeSetSourceModel.setSelected(this, (ClientFile)sourceObject);
					}
					if (sourceObject instanceof Volume)
					{
						synchronizeSetSourceModel.setSelected(this, (Volume)sourceObject);
					}
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			else
				try
				{
					synchronizeSetSourceModel.setSelected(this, (ClientFile)null);
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			if (backupVDModel.getSelected() != null)
			{
				Object destObject = backupVDModel.getSelected();
				try
				{
					if (destObject instanceof ClientFile)
					{
						synchronizeVDModel.setSelected(this, (ClientFile)destObject);
					}
					if (destObject instanceof Volume)
					{
						synchronizeVDModel.setSelected(this, (Volume)destObject);
					}
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			else
				try
				{
					synchronizeVDModel.setSelected(this, (ClientFile)null);
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
		}
		// On leaving synchronize, the backup source list is replaced by the single synchronize
		// source, or emptied if there is none, and the synchronize destination becomes the backup
		// destination. A veto is logged and the type change still goes ahead.
		if (oldBackupType == BackupDestType.kSynchronize && newBackupType != BackupDestType.kSynchronize)
		{
			// Switching from synchronize - move the first item into backup sources
			if (synchronizeSetSourceModel.getSelected() != null)
			{
				Object sourceObject = synchronizeSetSourceModel.getSelected();
				try
				{
					// The reset happens before the add so that the list ends up holding exactly
					// the synchronize item.
					backupSetSourceModel.reset(this);
					if (sourceObject instanceof ClientFile)
					{
						backupSetSourceModel.addDirectoryOrFile((ClientFile)sourceObject);
					}
					if (sourceObject instanceof Volume)
					{
						backupSetSourceModel.addVolume((Volume)sourceObject);
					}
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			else
				backupSetSourceModel.reset(this);
			if (synchronizeVDModel.getSelected() != null)
			{
				Object destObject = synchronizeVDModel.getSelected();
				try
				{
					if (destObject instanceof ClientFile)
					{
						backupVDModel.setSelected(this, (ClientFile)destObject);
					}
					if (destObject instanceof Volume)
					{
						backupVDModel.setSelected(this, (Volume)destObject);
					}
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			else
				try
				{
					backupVDModel.setSelected(this, (ClientFile)null);
				} catch (PropertyVetoException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
		}
		// The incremental level only applies to incremental and removable versioned backups
		if (newBackupType != BackupDestType.kIncrementalDest && newBackupType != BackupDestType.kVersionedRemovableDest)
			incrementalLevel = -1;
		// The mask 0x85b covers bits 0x1, 0x2, 0x8, 0x10, 0x40 and 0x800, none of which is 0x4,
		// 0x20, 0x80 or 0x700. So compression, password, new folders and missing items survive,
		// and only the type bits are replaced by newBackupType.getIntegerValue().
		BackupDestOption oldOptions = options;
		int optionVal = options.getOptionVal();
		optionVal &= ~0x85b;
		optionVal |= newBackupType.getIntegerValue();
		options = new BackupDestOption(optionVal);
		fireOptionChangeEvents(oldOptions, options);
		setChanged(source, true);
	}
	
	/**
	 * The destination is the selected directory, or else the root of the selected volume, or else
	 * null. If an ancestor on the same volume already holds backup info, the selection is moved up
	 * to that ancestor and nothing else happens in this call.
	 */
	private void destinationSelected(boolean synchronizeSource)
	{
		VolumeDirectorySelectorModel curVDModel;
		if (synchronizeSource)
			curVDModel = this.synchronizeVDModel;
		else
			curVDModel = this.backupVDModel;
		ClientFile destination;
		if (curVDModel.getSelectedDirectory() != null)
			destination = curVDModel.getSelectedDirectory();
		else
		{
			Volume selectedVolume = curVDModel.getSelectedVolume();
			if (selectedVolume == null)
				destination = null;
			else
				destination = selectedVolume.getRoot();
		}
			
		// If the user picks a subdirectory inside an existing backup destination, the selection is
		// redirected to that existing destination instead of starting a new one inside it.
		ClientFile parentDir = checkForDestinationSubDir(destination);
		if (parentDir != null)
		{
			try
			{
				curVDModel.setSelected(parentDir);
			} catch (PropertyVetoException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			return;
		}
		LocalFSBackupDest newBackupDest = null;
		if (destination != null)
		{
			try
			{
				// An InternalError from building or reading the destination is ignored, and the
				// destination event still fires below.
				newBackupDest = LocalFSBackupDest.getLocalFSBackupDest(destination);

				try
				{
					// Check to see if it's valid
					if (newBackupDest.hasInfo())
					{
						// The user is asked only when alwaysReadInfo is false. The options are
						// applied first, then the hint, then the keys.
						if (alwaysReadInfo || controller.askUserShouldReadInfo())
						{
							newBackupDest.readInfo();	// Will throw an IOException if doesn't have info
							setOptions(newBackupDest.getOptions());
							setEncryptionHint(newBackupDest.getEncryptionHint());
							setEncryptionKeys(newBackupDest.getEncryptionKeys());
						}
					}
					else
					{
						// A destination with no info keeps the current options unless
						// alwaysReadInfo is set, in which case it is reset to clone options.
						if (alwaysReadInfo)
						{
							newBackupDest.resetOptions();
							newBackupDest.setOptions(new BackupDestOption[] {BackupDest.kCloneDest});
							setOptions(newBackupDest.getOptions());
						}
					}
				} catch (IOException e)
				{
					// Reset the backup dest options
					newBackupDest.resetOptions();
					// A read failure resets the destination's options and copies those defaults
					// into this model rather than keeping partly loaded settings.
					setOptions(newBackupDest.getOptions());
				}
			} catch (InternalError e)
			{
				// Ignored
			}
		}
		// This fires for a null destination too, so clearing a selection still tells listeners and
		// marks the model changed.
		firePropertyChange(kDestinationPropertyName, false, true);
		setChanged(this, true);
	}

	/**
	 * Walks up from the destination through its parents on the same volume and stops at the first
	 * directory that has info. Crossing onto another volume, running past the top, an IOException
	 * or a null destination all give null. A hit on the destination itself also gives null, so
	 * only a strict ancestor is returned, for example a directory two levels above the pick that
	 * holds info.
	 */
	private ClientFile checkForDestinationSubDir(ClientFile destination)
	{
		ClientFile checkDir = destination;
		try
		{
			while(checkDir != null)
			{
				// This compares against the starting directory's volume on every step, so the walk
				// stops at a mount boundary.
				if (!checkDir.getVolume().equals(destination.getVolume()))
				{
					checkDir = null;
					break;
				}
				LocalFSBackupDest checkDest = LocalFSBackupDest.getLocalFSBackupDest(checkDir);
				if (checkDest.hasInfo())
					break;
				checkDir = checkDir.getParentClientFile();
			}
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			checkDir = null;
		}
		if (checkDir != null && checkDir.equals(destination))
			checkDir = null;	// Don't move up if the checked dir is the destination
		return checkDir;
	}

	public void setOptions(BackupDestOption newOptions)
	{
		setOptions(this, newOptions);
	}
	
	/**
	 * The type is applied first because it may clear compression, password and new folders. The
	 * later calls then restore the loaded values. For example, loaded clone options that are also
	 * compressed end up as simple copy once setCompressed runs.
	 */
	public void setOptions(Object source, BackupDestOption newOptions)
	{
		setBackupType(source, newOptions.getBackupType());
		setCompressed(source, newOptions.isCompressed());
		setPasswordProtected(source, newOptions.isPasswordProtected());
		setMissingItemsAction(source, newOptions.getMissingItemAction());
		setCreateNewFolders(source, newOptions.createNewFolders());
	}
	
	public void setBackupDestination(LocalFSBackupDest newBackupDest, int inIncrementalLevel)
	{
		setBackupDestination(this, newBackupDest, inIncrementalLevel);
	}
	
	/**
	 * The options are set first because setBackupType resets the incremental level, so the level
	 * is applied afterwards and only for incremental destinations. The root is selected in the
	 * synchronize or backup model, which starts the destination listeners.
	 */
	public void setBackupDestination(Object source, LocalFSBackupDest newBackupDest, int inIncrementalLevel)
	{
		setOptions(source, newBackupDest.getOptions());
		if (newBackupDest.getOptions().isIncremental())
			setIncrementalLevel(source, inIncrementalLevel);
		try
		{
			if (newBackupDest.getOptions().isSynchronize())
				synchronizeVDModel.setSelected(this, (ClientFile)newBackupDest.getRoot());				
			else
				backupVDModel.setSelected(this, (ClientFile)newBackupDest.getRoot());
			firePropertyChange(source, "destination", false, true);
		} catch (PropertyVetoException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got property veto setting destination"), e);
		}
		// This clears the changed flag after loading. setBackupDestType runs afterwards, and if it
		// changes the type, for example from removable versioned to versioned on a volume,
		// setBackupType marks the model changed again.
		setChanged(source, false);
		try
		{
			setBackupDestType(DestinationType.kVolumeDestination);
		} catch (PropertyVetoException e)
		{
			// Can't throw here
		}
	}
	
	public void setBackupDestination(LocalCDDVDBackupDest newBackupDest, int inIncrementalLevel)
	{
		setBackupDestination(this, newBackupDest, inIncrementalLevel);
	}
	
	/**
	 * CD destinations go to cdModel. The destination kind is set last, so a versioned type becomes
	 * removable versioned with level 1.
	 */
	public void setBackupDestination(Object source, LocalCDDVDBackupDest newBackupDest, int inIncrementalLevel)
	{
		setOptions(source, newBackupDest.getOptions());
		if (newBackupDest.getOptions().isIncremental())
			setIncrementalLevel(inIncrementalLevel);
		cdModel.setDestination(source, newBackupDest);
		setChanged(source, false);
		try
		{
			setBackupDestType(DestinationType.kCDDVDDestination);
		} catch (PropertyVetoException e)
		{
			// Can't throw here
		}
	}
	
	
	public void setBackupDestination(IndelibleFSBackupDest destination)
	{
		setBackupDestination(this, destination);
	}
	
	/**
	 * A destination with a server ID is an Indelible server. One without an ID goes to the cloud
	 * model. In both cases setBackupDestType forces the versioned type, which calls
	 * setChanged(source, true) after the earlier clear.
	 */
	public void setBackupDestination(Object source, IndelibleFSBackupDest newBackupDest)
	{
		setOptions(source, newBackupDest.getOptions());
		if (newBackupDest.getIndelibleFSServerID() != null)
			indelibleFSModel.setDestination(source, newBackupDest);
		else
			indelibleCloudModel.setDestination(source, newBackupDest);
		setChanged(source, false);
		if (newBackupDest.getIndelibleFSServerID() != null)
			setBackupDestType(source, DestinationType.kIndelibleServerDestination);
		else
			setBackupDestType(source, DestinationType.kIndelibleCloudDestination);
	}

	/**
	 * Returns null when nothing suitable is selected. Otherwise it returns a destination carrying
	 * the current options, plus the keys and hint when they are set.
	 */
	public BackupDest getBackupDestination()
	{
		BackupDest returnDest = null;
		// Synchronize always builds a local file-system destination from synchronizeVDModel,
		// whatever backupDestType holds.
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			ClientFile destinationDir = (ClientFile)synchronizeVDModel.getSelectedDirectory();			
			if (destinationDir == null)
			{
				Volume destinationVolume = synchronizeVDModel.getSelectedVolume();
				if (destinationVolume == null)
					return null;
				destinationDir = destinationVolume.getRoot();
			}
			returnDest = LocalFSBackupDest.getLocalFSBackupDest(destinationDir);
			returnDest.setOptions(new BackupDestOption [] {options});
		}
		else
			switch(backupDestType)
			{
			case kVolumeDestination:
				ClientFile destinationDir = (ClientFile)backupVDModel.getSelectedDirectory();
				if (destinationDir == null)
				{
					Volume destinationVolume = backupVDModel.getSelectedVolume();
					if (destinationVolume == null)
						return null;
					destinationDir = destinationVolume.getRoot();
				}
				returnDest = LocalFSBackupDest.getLocalFSBackupDest(destinationDir);
				returnDest.setOptions(new BackupDestOption [] {options});
				break;
			case kCDDVDDestination:
				returnDest = cdModel.getDestination();
				returnDest.setOptions(new BackupDestOption [] {options});
				break;
			case kIndelibleServerDestination:
				returnDest = indelibleFSModel.getDestination();
				if (returnDest != null)
					returnDest.setOptions(new BackupDestOption [] {options});
				break;
			case kIndelibleCloudDestination:
				returnDest = indelibleCloudModel.getDestination();
				if (returnDest != null)
					returnDest.setOptions(new BackupDestOption [] {options});
				break;
			default:
				break;
			}
		// Keys and hint are attached only when non-null, so clearing them here does not remove
		// values the destination already carries.
		if (returnDest != null && encryptionKeys != null)
			returnDest.setEncryptionKeys(encryptionKeys);
		if (returnDest != null && encryptionHint != null)
			returnDest.setEncryptionHint(encryptionHint);
		return returnDest;
	}
	
	public BackupDestOption getBackupOptions()
	{
		return options;
	}
	
	public boolean isCompressed()
	{
		return options.isCompressed();
	}
	
	public boolean isPasswordProtected()
	{
		return options.isPasswordProtected();
	}
	
	public BackupDestType getBackupType()
	{
		return options.getBackupType();
	}
	
	public int getIncrementalLevel()
	{
		return incrementalLevel;
	}
	
	public void setIncrementalLevel(int inIncrementalLevel)
	{
		setIncrementalLevel(this, inIncrementalLevel);
	}
	
	public void setIncrementalLevel(Object source, int inIncrementalLevel)
	{
		int oldIncrementalLevel = incrementalLevel;
		incrementalLevel = inIncrementalLevel;
		firePropertyChange(source, kIncrementalLevelPropertyName, oldIncrementalLevel, incrementalLevel);
	}
	
	public boolean getCreateNewFolders()
	{
		return options.createNewFolders();
	}
	
	public void setCreateNewFolders(boolean inCreateNewFolders)
	{
		setCreateNewFolders(this, inCreateNewFolders);
	}
	
	public void setCreateNewFolders(Object source, boolean inCreateNewFolders)
	{
		BackupDestOption oldOptions = options;
		int optionVal = options.getOptionVal();
		if (inCreateNewFolders)
			optionVal |= 0x80;
		else
			optionVal &= ~0x80;
		options = new BackupDestOption(optionVal);
		fireOptionChangeEvents(oldOptions, options);
		setChanged(source, true);
	}
	
	/**
	 * Only the 0x700 bits are returned. For example, optionVal 0x2a4 gives 0x200, which is 512.
	 */
	public int getMissingItemsAction()
	{
		int optionVal = options.getOptionVal();
		optionVal &= 0x700;
		return optionVal;
	}

	public void setMissingItemsAction(int inMissingItemsAction)
	{
		setMissingItemsAction(this, inMissingItemsAction);
	}
	
	/**
	 * Only 256, 512 and 1024, the three values named in the exception message, are accepted. The
	 * 0x700 field is cleared and then the new value is ORed in, so the old action never leaks
	 * through.
	 */
	public void setMissingItemsAction(Object source, int inMissingItemsAction)
	{
		BackupDestOption oldOptions = options;
		if (inMissingItemsAction != 256 && 
				inMissingItemsAction != 512 && 
				inMissingItemsAction != 1024)
			throw new IllegalArgumentException("setMissingItemsActions must be one of kLeaveMissingItems, kDeleteMissingItems, kMoveMissingItemsToTrash not " + inMissingItemsAction);
		int optionVal = options.getOptionVal();
		optionVal &= ~0x700;
		optionVal |= inMissingItemsAction;
		options = new BackupDestOption(optionVal);
		fireOptionChangeEvents(oldOptions, options);
		setChanged(source, true);
	}

	/**
	 * Asks the controller directly, so it too needs setController to have been called first.
	 */
	boolean shouldReadInfo()
	{
		return controller.askUserShouldReadInfo();
	}

	/**
	 * All five option properties are fired on every option change, with old values from oldOptions
	 * and new values from the current field. The changeable event always goes from false to true
	 * because its value depends on state held in other parts of the MVC structure.
	 */
	void fireOptionChangeEvents(BackupDestOption oldOptions, BackupDestOption newOptions)
	{
		firePropertyChange(kCompressedPropertyName, oldOptions.isCompressed(), options.isCompressed());
		firePropertyChange(kPasswordProtectedPropertyName, oldOptions.isPasswordProtected(), options.isPasswordProtected());
		firePropertyChange(kBackupTypePropertyName, oldOptions.getBackupType(), options.getBackupType());
		firePropertyChange(kCreateNewFoldersPropertyName, oldOptions.createNewFolders(), options.createNewFolders());
		firePropertyChange(kMissingItemsActionPropertyName, oldOptions.getMissingItemAction(), options.getMissingItemAction());
		
		// Updating the create new directories changeable state is contingent on a number of factors in the MVC structure
		// so fire the property change and let the controller figure out the state.
		firePropertyChange(kCreateNewDirectoriesChangeablePropertyName, false, true);
	}

	/**
	 * False when not editable or for either Indelible destination kind. After that the backup type
	 * decides: clone, simple copy and versioned are true, while synchronize, removable versioned
	 * and incremental are false.
	 */
	public boolean getCreateNewDirectoriesChangeable()
	{
		if (!editable)
			return false;
		if (getBackupDestType() == DestinationType.kIndelibleCloudDestination || getBackupDestType() == DestinationType.kIndelibleServerDestination)	// We don't support custom directories across Indelible destinations
			return false;
		switch(getBackupType())
		{
		case kSynchronize:
			return false;
		case kCloneDest:
			return true;
		case kSimpleCopyDest:
			return true;
		case kVersionedDest:
			return true;
		case kVersionedRemovableDest:
			return false;
		case kIncrementalDest:
			return false;
		}
		// Reached only for a type not listed in the switch.
		return true;
	}

	public DestinationType getBackupDestType()
	{
		return backupDestType;
	}
	
	public void setBackupDestType(DestinationType backupDestType) throws PropertyVetoException {
		setBackupDestType(this, backupDestType);
	}

	/**
	 * The field is assigned and the event fired before the type is adjusted, so the version swap
	 * in setBackupType already sees the new destination kind. CD turns versioned into removable
	 * versioned, a volume turns it back, and Indelible kinds always become versioned.
	 */
	public void setBackupDestType(Object source, DestinationType backupDestType)
	{
		DestinationType oldBackupDestType = this.backupDestType;
		this.backupDestType = backupDestType;
		firePropertyChange(source, kBackupDestinationTypePropertyName, oldBackupDestType, backupDestType);

		if (backupDestType == DestinationType.kCDDVDDestination && getBackupType() == BackupDestType.kVersionedDest)
		{
			setBackupType(source, BackupDestType.kVersionedRemovableDest);
			setIncrementalLevel(1);
		}
		
		// A volume destination uses the plain versioned type
		if (backupDestType == DestinationType.kVolumeDestination && getBackupType() == BackupDestType.kVersionedRemovableDest)
			setBackupType(source, BackupDestType.kVersionedDest);
		
		if (backupDestType == DestinationType.kIndelibleServerDestination || backupDestType == DestinationType.kIndelibleCloudDestination)	// Indelible destinations are always versioned
		{
			setBackupType(source, BackupDestType.kVersionedDest);
		}
	}

	/**
	 * Clears both destination selections, the CD model and both source models, and sets the volume
	 * destination kind. The options, keys and hint are set after that, so the type change in
	 * setOptions runs against the volume kind.
	 */
	public void reset()
	{
		try
		{
			backupVDModel.setSelected(this, (ClientFile)null);
			synchronizeVDModel.setSelected(this, (ClientFile)null);
			cdModel.reset(this);
			backupSetSourceModel.reset(this);
			synchronizeSetSourceModel.reset(this);
			this.setBackupDestType(this, DestinationType.kVolumeDestination);
		} catch (PropertyVetoException e)
		{
			e.printStackTrace();	// Not going to throw because we are only setting things to null
		}
		// The option value 386 is applied through setOptions, so events fire and the model is
		// marked changed.
		setOptions(new BackupDestOption(386));
		setEncryptionKeys(null);
		setEncryptionHint(null);
	}

	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Only the two volume/directory models and the two source models are updated. The CD and
	 * Indelible models keep their own editable state.
	 */
	public void setEditable(boolean newEditable)
	{
		boolean oldEditable = editable;
		this.editable = newEditable;
		backupVDModel.setEditable(editable);
		synchronizeVDModel.setEditable(editable);
		synchronizeSetSourceModel.setEditable(editable);
		backupSetSourceModel.setEditable(editable);
		firePropertyChange(this, kEditablePropertyName, oldEditable, editable);
	}

	/**
	 * Returns the same field that setEncryptionHint sets.
	 */
	public String getPasswordHint()
	{
		return encryptionHint;
	}

	/**
	 * This setter and setEncryptionKeys fire no event and do not mark the model changed.
	 */
	public void setEncryptionHint(String passwordHint)
	{
		this.encryptionHint = passwordHint;
	}
	
	public EncryptionKeys getEncryptionKeys()
	{
		return encryptionKeys;
	}

	public void setEncryptionKeys(EncryptionKeys encryptionKeys)
	{
		this.encryptionKeys = encryptionKeys;
	}
	
	public DestinationType [] getSupportedDestinationTypes()
	{
		return supportedDestinationTypes;
	}

	/**
	 * The same cache object is shared by the cloud model and the server model.
	 */
	public void setIndelibleVolumeCache(IndelibleVolumeCache executorControl)
	{
		indelibleCloudModel.setIndelibleVolumeCache(executorControl);
		indelibleFSModel.setIndelibleVolumeCache(executorControl);
		
	}
	
	/**
	 * Synchronize needs a source and a destination in its own models. Other types need at least
	 * one source item and a selection for the current destination kind, except CD, where only the
	 * kind itself counts.
	 */
	public boolean isSourceAndDestinationSelected()
	{
		boolean isSelected = false;
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			if (synchronizeSetSourceModel.isSelected() && synchronizeVDModel.isSelected())
				isSelected = true;
		}
		else
		{
			if (backupSetSourceModel.getNumberOfItems() > 0 && ((getBackupDestType() == DestinationType.kVolumeDestination && backupVDModel.isSelected()) ||
					(getBackupDestType() == DestinationType.kCDDVDDestination) ||
					(getBackupDestType() == DestinationType.kIndelibleServerDestination && indelibleFSModel.isSelected()) ||
					(getBackupDestType() == DestinationType.kIndelibleCloudDestination && indelibleCloudModel.isSelected())))
				
			isSelected = true;
		}
		return isSelected;
	}
	
	
	/**
	 * In synchronize mode only index 0 is rejected by nothing; any index above 0 throws, and index
	 * 0 returns the single synchronize source, which may be null.
	 */
	public Object getSourceItemAt(int index)
	{
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			if (index > 0)
				throw new ArrayIndexOutOfBoundsException();
			return synchronizeSetSourceModel.getSelected();
		}
		else
			return backupSetSourceModel.getItemAt(index);
	}
	
	/**
	 * Synchronize mode counts 0 or 1, depending on whether its single source is selected.
	 */
	public int getNumberOfSourceItems()
	{
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			if (synchronizeSetSourceModel.isSelected())
				return 1;
			else
				return 0;
		}
		else
			return backupSetSourceModel.getNumberOfItems();
	}
	
	/**
	 * Synchronize mode returns an array of one selected item or an empty array, never null.
	 */
	public Object [] getSourceVolumesAndDirectories()
	{
		Object [] returnObjects;
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			if (synchronizeSetSourceModel.isSelected())
				returnObjects = new Object[] {synchronizeSetSourceModel.getSelected()};
			else
				returnObjects = new Object[] {};
		}
		else
			returnObjects = backupSetSourceModel.getVolumesAndDirectories();
		return returnObjects;
	}
	
	/**
	 * In synchronize mode an add replaces the single selection instead of adding to it, and
	 * anything other than a Volume or ClientFile throws. Other types add the item to the backup
	 * source list, whose veto listeners may throw PropertyVetoException.
	 */
	public void addSourceDirectoryOrFile(Object eventSource, Object addObject) throws PropertyVetoException
	{
		if (getBackupType() == BackupDestType.kSynchronize)
		{
			if (addObject instanceof Volume)
				synchronizeSetSourceModel.setSelected(eventSource, (Volume)addObject);
			else if (addObject instanceof ClientFile)
				synchronizeSetSourceModel.setSelected(eventSource, (ClientFile)addObject);
			else
				throw new IllegalArgumentException("addObject is " + addObject.getClass());
		}
		else
			backupSetSourceModel.addDirectoryOrFile(eventSource, addObject);
	}
}
