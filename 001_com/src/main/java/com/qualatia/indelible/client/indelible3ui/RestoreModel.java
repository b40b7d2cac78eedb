/*
 * Holds the state of a restore wizard and turns it into a stored execution plan. That state covers
 * the backup destination to read from, one include rule per chosen source, the target picked in a
 * VolumeDirectorySelectorModel, the version, and the folder and deletion options. Changes in the
 * target selection and the inventory-load progress are relayed as this model's own property
 * events. setSourceBackupDestination must come before addSource, which reads the destination and
 * the CD/DVD flag. runRestore then builds an immediate plan with one restore action per added
 * source and hands it to execution-plan storage.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.EncryptedRestoreExecutionAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RestoreExecutionAction;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.rules.IncludeExcludeRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RestoreModel extends IndelibleChangeModel implements PropertyChangeListener
{
	/**
	 * Property names this model fires. The inventoryLoaded event carries an Integer forwarded from
	 * the progress model.
	 */
	public static final String kDestinationSelectedPropertyName = "destinationSelected";
	public static final String kSourceSelectedPropertyName = "sourceSelected";
	public static final String kInventoryLoadedPropertyName = "inventoryLoaded";

	private SinglePassPhraseEntryModel singlePassPhraseEntryModel;
	private InventoryParseProgressModel inventoryParseProgressModel;
	/**
	 * Only sources whose rule was rebased without an IOException appear here. runRestore iterates
	 * these keys.
	 */
	private HashMap<BackupSrc, IncludeExcludeRule>	includeExcludeRuleMap;
	private BackupDest sourceBackupDestination;
	private VolumeDirectorySelectorModel destination;
	private boolean sourceSelected = false, destinationSelected = false;
	private Date selectedVersion;
	private int selectedLevel;
	private boolean createNewFolder;
	private RemoteRestoreServer server;
	private RemoteRestoreSession session;
	private RestoreFileDescriptor root;
	private boolean isCDDVD;
	/**
	 * Stored as given and copied into every RestoreDescription.
	 */
	private int deleteFilesNotInBackup;
	private ExecutionPlanStorageIF executionPlanStorage;
	/**
	 * Read only for password-protected destinations. It stays null unless setDecryptionKey was
	 * called first.
	 */
	private PrivateKey decryptionKey;
	
	public RestoreModel()
	{
		destination = new VolumeDirectorySelectorModel();
		destination.setEditable(true);
		destination.addPropertyChangeListener("selected",
			new PropertyChangeListener()
			{
				
				public void propertyChange(PropertyChangeEvent evt)
				{
					destinationSelected = (evt.getNewValue() != null);
					// Old value is the inverse of new. Selecting something fires (false, true),
					// and clearing the selection fires (true, false).
					firePropertyChange(kDestinationSelectedPropertyName, !destinationSelected, destinationSelected);					
				}
				
			});
		includeExcludeRuleMap = new HashMap<BackupSrc, IncludeExcludeRule>();
		singlePassPhraseEntryModel = new SinglePassPhraseEntryModel();
		executionPlanStorage = ObjectStorage.getExecutionPlanStorage();
	}

	public VolumeDirectorySelectorModel getDestination()
	{
		return destination;
	}
	
	public SinglePassPhraseEntryModel getSinglePassPhraseEntryModel()
	{
		return singlePassPhraseEntryModel;
	}
	
	public InventoryParseProgressModel getInventoryParseProgressModel()
	{
		return inventoryParseProgressModel;
	}

	public void setInventoryParseProgressModel(InventoryParseProgressModel inventoryParseProgressModel)
	{
		this.inventoryParseProgressModel = inventoryParseProgressModel;
		inventoryParseProgressModel.addPropertyChangeListener("inventoryLoaded", new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The progress model's new value must be an Integer. A null or a different type
				// throws here.
				firePropertyChange(kInventoryLoadedPropertyName, 0, ((Integer)evt.getNewValue()).intValue());
			}
			
		});
	}

	public BackupDest getSourceBackupDestination()
	{
		return sourceBackupDestination;
	}

	public void setSourceBackupDestination(BackupDest sourceBackupDestination, boolean isCDDVD)
	{
		this.sourceBackupDestination = sourceBackupDestination;
		// addSource relies on this flag, so it must be set before any source is added.
		this.isCDDVD = isCDDVD;
	}

	public void runRestore()
	{
		try
		{
			Logger.getLogger(getClass()).warn(new WarnLogMessage("Setting up for runRestore"));
			ImmediateExecutionPlan execPlan = executionPlanStorage.createImmediateExecutionPlan();
			
			ClientFile destinationRoot = destination.getSelectedDirectory();
			// With no directory chosen, the root of the chosen volume is the target.
			if (destinationRoot == null)
				destinationRoot = destination.getSelectedVolume().getRoot();
			
			String sourceName = "";
			if (sourceBackupDestination instanceof LocalCDDVDBackupDest)
				sourceName = ((LocalCDDVDBackupDest)sourceBackupDestination).getMediaSet().getName();
			// The second test excludes CD/DVD, so the media set name set above is kept for discs.
			if (getSourceBackupDestination() instanceof LocalFSBackupDest && ! (sourceBackupDestination instanceof LocalCDDVDBackupDest))
				sourceName = ((LocalFSBackupDest)sourceBackupDestination).getDestRoot().getAbsolutePath();
			// Example: destination root "/Volumes/Backup" and target "/Users/me/Restored" name the
			// plan "Restore from /Volumes/Backup to /Users/me/Restored".
			String restorePlanName = MessageFormat.format(Internationalization.__("Restore from {0} to {1}"), sourceName, destinationRoot.getAbsolutePath());
			execPlan.setName(restorePlanName);
			InventoryID tempInventoryID = null;
			if (server != null)
			{
				// The temporary inventory ID is read before the server is closed. It stays null
				// when there is no server. An AbortedException from close is logged and plan
				// building goes on.
				tempInventoryID = server.getTempInventoryID();
				try
				{
					server.close();
				}
				catch (AbortedException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			boolean mustAccessAsUser = false;
			// Iteration order of the HashMap is not defined, so the action order is not either.
			// With no sources, a plan with no actions is still marked ready and stored.
			for (BackupSrc curSource:includeExcludeRuleMap.keySet())
			{
				IncludeExcludeRule includeRule = includeExcludeRuleMap.get(curSource);
				RestoreDescription restoreDescription = new RestoreDescription(getSourceBackupDestination(), curSource, destinationRoot, selectedVersion, selectedLevel, deleteFilesNotInBackup, createNewFolder, tempInventoryID);
				// This inverts the map's own rule object in place and then adds it to the
				// description as an exclude.
				includeRule.setInverted(true);
				restoreDescription.addExclude(includeRule);
				RestoreExecutionAction restoreAction;
				// Encryption is decided once per destination, but a fresh action is built for each
				// source.
				if (sourceBackupDestination.getOptions().isPasswordProtected())
				{
					Logger.getLogger(getClass()).warn(new WarnLogMessage("Creating encrypted restore action"));
					EncryptedRestoreExecutionAction encryptedRestoreAction = new EncryptedRestoreExecutionAction();
					encryptedRestoreAction.setDecryptionKey(decryptionKey);
					restoreAction = encryptedRestoreAction;
				}
				else
				{
					Logger.getLogger(getClass()).warn(new WarnLogMessage("Creating regular restore action"));
					restoreAction = new RestoreExecutionAction();
				}
				restoreAction.setRestoreDescription(restoreDescription);
				execPlan.appendExecutionAction(restoreAction);
				if (restoreDescription.getRestoreSource() instanceof LocalFSBackupDest)
				{
					ClientFile checkRoot = ((LocalFSBackupDest)restoreDescription.getRestoreSource()).getRoot();
					// The flag only ever goes from false to true. One source root or target on a
					// server volume makes the whole plan run as the current user.
					if (checkRoot != null && mustAccessAsUser(checkRoot))	// If any of the items to restore are on a server volume, must access as user
						mustAccessAsUser = true;
				}
				if (mustAccessAsUser(restoreDescription.getRestoreDestination()))	
					mustAccessAsUser = true;
			}
			execPlan.setReadyToExecute(true);
			execPlan.setExecutionInitiatorUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
			if (mustAccessAsUser)
			{
				execPlan.setExecuteAsUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
			}
			// If a RemoteException or IOException ends the work before this line, the plan is
			// never stored and the error is only logged.
			executionPlanStorage.updateExecutionPlan(execPlan, true);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public void setDecryptionKey(PrivateKey newDecryptionKey)
	{
		decryptionKey = newDecryptionKey;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// This runs only when this object itself is registered with the destination selector. It
		// sets destinationSelected on a non-null selection and never clears it.
		if (evt.getSource().equals(destination) && evt.getPropertyName().equals("selected"))
		{
			if (evt.getNewValue() != null)
			{
				destinationSelected = true;
				firePropertyChange("destinationSelected", false, true);
			}				
		}		
	}

	public boolean isDestinationSelected()
	{
		return destinationSelected;
	}

	public boolean isSourceSelected()
	{
		return sourceSelected;
	}

	public void setSourceSelected(boolean sourceSelected)
	{
		this.sourceSelected = sourceSelected;
	}
	
	/**
	 * Files on a server volume (afpfs or smbfs) must be accessed as the desktop user rather than as root.
	 */
	boolean mustAccessAsUser(ClientFile checkFile)
	{
		return mustAccessAsUser(checkFile.getVolume());
	}

	boolean mustAccessAsUser(Volume checkVolume)
	{
		boolean mustAccessAsUser;
		
		// Any file system type other than these two returns false.
		if (checkVolume.getFsType().equals("afpfs") || checkVolume.getFsType().equals("smbfs")) 
		{
			mustAccessAsUser = true;
		}
		else
			mustAccessAsUser = false;
		return mustAccessAsUser;
	}

	public RestoreFileDescriptor getRestoreRoot()
	{
		if (root == null)
		{
			try
			{
				// With no cached root, the selected version and level are pushed to the session.
				// The method returns whatever root currently holds.
				session.setVersionTime(selectedVersion, selectedLevel);
			} catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return root;
	}

	public void setDeleteFilesNotInBackup(int set)
	{
		deleteFilesNotInBackup = set;
	}
	
	public void setCreateNewFolder(boolean createNewFolderSelected)
	{
		createNewFolder = createNewFolderSelected;
	}
	
	public boolean isCreateNewFolder()
	{
		return createNewFolder;
	}
	
	public int getDeleteFilesNotInBackup()
	{
		return deleteFilesNotInBackup;
	}
	
	public void setSelectedVersion(Date selectedVersion)
	{
		this.selectedVersion = selectedVersion;
	}

	public void addSource(BackupSrc curSource, IncludeExcludeRule includeExcludeRule)
	{
		try
		{
			// For folder destinations the rule is rebased onto this source's folder under the
			// destination root. For CD/DVD it is rebased onto the source's folder within the disc,
			// where the disc inventory names its files. An IOException leaves the source out of
			// the map, so runRestore skips it.
			if (sourceBackupDestination instanceof LocalFSBackupDest && !isCDDVD)
			{
				ClientFile sourceDir = ((LocalFSBackupDest)sourceBackupDestination).getDestRootForSource(curSource);
				includeExcludeRule = includeExcludeRule.translate(sourceDir.getFilePath());
			}
			if (isCDDVD)
			{
				// When isCDDVD is true, the destination must be a LocalFSBackupDest, or this cast
				// throws a ClassCastException that is not caught.
				LocalFSBackupDest disc = (LocalFSBackupDest)sourceBackupDestination;
				// Example: disc root "/Volumes/DISC" and source folder "/Volumes/DISC/Home" give
				// the relative path "Home", made absolute as "/Home".
				includeExcludeRule = includeExcludeRule.translate(disc.getDestRootForSource(curSource).getFilePath().getPathRelativeTo(disc.getRoot().getFilePath()).makeAbsolute());
			}
			includeExcludeRuleMap.put(curSource, includeExcludeRule);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
}
