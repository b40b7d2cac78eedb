/*
 * Drives a destination explorer view, which shows the backed-up file tree of the model's
 * destination, its version list and the selected file's metadata, and prompts for missing media.
 * setModel must come first. It subscribes to the model's "destination", "includeExclude" and
 * "selectedVersion" properties, which trigger a full refresh, a checkbox reload and a tree reload,
 * and then schedules an initial checkbox reload and refresh on the UI thread. Choices made in the
 * view flow back to the model through itemChecked and versionSelected. The action button is
 * enabled only while the model reports selected sources.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DestinationExplorerController
{
	private DestinationExplorerViewIF view;
	private DestinationDetailModel model;

	public DestinationExplorerController(DestinationExplorerViewIF view) 
	{
		this.view = view;
	}

	public void itemChecked(FileFolderSelectorItemIF restoreItemInfo, boolean checked) 
	{
		// The item is marked before the button is re-evaluated from the model's selected sources.
		restoreItemInfo.setSelected(checked);
		view.enableActionButton(model.getSelectedSources().length > 0);
	}

	public void treeSelected() 
	{
		RestoreItemInfo selectedItemInfo = view.getSelectedItem();
		try {
			if (selectedItemInfo != null)
			{
				// Metadata that can't be read leaves md null, so the file details are skipped
				// while the version list is still loaded.
				ClientFileMetaData md = null;
				try {
					md = selectedItemInfo.getMetaData();
				} catch (IOException e) {
				}
				if (md != null)
				{
					FilePath absolutePath = model.getCompletePath(selectedItemInfo.getSource(),
																	selectedItemInfo.getPath());
					view.setSelectedFile(absolutePath, selectedItemInfo.getMetaData());
				}
				// A RestoreItemChild and a RestoreItem each load their own version list. With no
				// tree selection, the else branch shows every version of the root but leaves the
				// selected index unchanged.
				if (selectedItemInfo instanceof RestoreItemChild)
				{
					RestoreItemChild restoreItemChild = (RestoreItemChild)selectedItemInfo;
					VersionInfo [] availableVersions = model.getVersionsForItem(restoreItemChild);
					view.setVersionDates(availableVersions);
					view.setSelectedVersionIndex(getSelectedVersionIndex(availableVersions));
				}
				if (selectedItemInfo instanceof RestoreItem)
				{
					RestoreItem restoreItem = (RestoreItem) selectedItemInfo;
					VersionInfo [] availableVersions = model.getVersionsForItem(restoreItem);
					view.setVersionDates(availableVersions);
					view.setSelectedVersionIndex(getSelectedVersionIndex(availableVersions));

				}
			}
			else
			{
				RestoreItemRoot root = (RestoreItemRoot)model.getRoot();
				if (root != null)
				{
					VersionInfo [] allVersions = root.getVersions();
					view.setVersionDates(allVersions);
				}
			}
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	/**
	 * Returns the position of the model's selected date in the list, or 0 when it is absent or
	 * null. For example, dates [A, B, C] with B selected give 1, and with D selected give 0.
	 */
	private int getSelectedVersionIndex(VersionInfo[] versionList) 
	{
		Date selectedVersion = model.getSelectedVersion();
		for (int checkVersionNum = 0; checkVersionNum < versionList.length; checkVersionNum++)
			if (versionList[checkVersionNum].getVersionDate().equals(selectedVersion))
				return checkVersionNum;
		return 0;
	}

	public void versionSelected() 
	{
		Date selectedVersion = view.getSelectedVersion();
		// If the model fires "selectedVersion", the listener registered in setModel reloads the
		// tree.
		model.setSelectedVersion(selectedVersion);
	}

	public void actionButtonPressed() 
	{
		// The selection event is fired first, then the whole view is rebuilt from the model.
		view.fireSelectionEvent();
		try {
			updateDestination();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setModel(DestinationDetailModel model) 
	{
		this.model = model;
		model.addPropertyChangeListener("destination", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				try {
					updateDestination();
				} catch (RemoteException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		});
		model.addPropertyChangeListener("includeExclude", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				reloadCheckBoxes();
			}
		});
		model.addPropertyChangeListener("selectedVersion", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				reloadTree();
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped() throws Exception 
			{
				reloadCheckBoxes();
				updateDestination();
			}
		});
	}

	public void updateDestination() throws RemoteException, IOException 
	{
		// The view is reset, and the file details and load prompt are cleared before each rebuild,
		// so nothing from the previous destination stays on screen.
		view.reset();
		view.setDestination(model.getDestination());
		view.showLoadVolumeLabel(false);
		view.setSelectedFile(null, null);
		view.enableActionButton(model.getSelectedSources().length > 0);
		if (model.getDestination() != null)
		{
			if (model.destinationAccessible())
			{
				if (model.isMediaPresent())
				{
					view.showFileTree(true);
					RestoreItemInfo root = getVisibleRoot();
					view.setRoot(root);
					// With exactly one top-level entry, that entry is expanded at once under "/".
					if (root.getNumChildren() == 1)
					{
						view.expand(FilePath.getFilePath("/").getChild(root.list()[0]), true);
					}
					boolean hasVersions = model.hasVersions();
					if (hasVersions)
					{
						view.showVersionList(true);
						root = (RestoreItemRoot) model.getRoot();
						if (root != null)
						{
							try
							{
								Date curVersion = model.getSelectedVersion();
								VersionInfo [] allVersions = root.getVersions();
								view.setVersionDates(allVersions);
								// A selected version found in the list is shown at its index and
								// stored again in the model. With no selected version, index 0 is
								// chosen. A selected version that isn't in the list leaves the
								// index unset.
								if (curVersion != null)
								{
									int i = 0;
									for (VersionInfo item:allVersions)
									{
										if (item.getVersionDate().equals(curVersion))
										{
											view.setSelectedVersionIndex(i);
											model.setSelectedVersion(allVersions[i].getVersionDate());
											break;
										}
										i++;
									}
								}
								else
								{
									view.setSelectedVersionIndex(0);
									model.setSelectedVersion(allVersions[0].getVersionDate());
								}
							}
							catch (FileNotFoundException e)
							{
								// A missing version record is only logged at info level, and the
								// rest of the refresh goes on.
								Logger.getLogger(getClass()).info(Internationalization.__("We could not find Version info.  We probubly are creating the first backup."));
							}
						}
					}
					else
						view.showVersionList(false);;
				}
				else
				{
					// Media is not present, so the tree and versions are hidden. A CD/DVD
					// destination asks for the last volume of its media set, and a volume
					// destination asks for its volume to be attached. Other types get no prompt.
					view.showFileTree(false);
					view.showVersionList(false);
					BackupDest destination = model.getDestination();
					DestinationType type = null;
					if (destination != null)
					{
						type = destination.getDestinationType();

						switch(type)
						{
						case kCDDVDDestination:
							view.showLoadVolumeLabel(true);
							String loadInfo = MessageFormat.format(Internationalization.__("Please load a CD/DVD that is a last backup volume in the ''{0}'' media set"), 
									((LocalCDDVDBackupDest)model.getDestination()).getMediaSet().getName());
							view.setLoadVolumeLabelText(loadInfo);
							break;
						case kVolumeDestination:
							view.showLoadVolumeLabel(true);
							loadInfo = MessageFormat.format(Internationalization.__("Please attach the volume {0}"), 
									((LocalFSBackupDest)model.getDestination()).getDestinationVolume());
							view.setLoadVolumeLabelText(loadInfo);
							break;
						}
					}
				}
			}
			else
			{
				// For an unreachable destination the prompts are the same, except that the CD/DVD
				// prompt accepts any member of the media set.
				view.showFileTree(false);
				view.showVersionList(false);
				switch(model.getDestination().getDestinationType())
				{
				case kCDDVDDestination:
					view.showLoadVolumeLabel(true);
					String loadInfo = MessageFormat.format(Internationalization.__("Please load a CD/DVD that is a member of the {0} media set"), 
							((LocalCDDVDBackupDest)model.getDestination()).getMediaSet().getName());
					view.setLoadVolumeLabelText(loadInfo);
					break;
				case kVolumeDestination:
					view.showLoadVolumeLabel(true);
					loadInfo = MessageFormat.format(Internationalization.__("Please attach the volume {0}"), 
							((LocalFSBackupDest)model.getDestination()).getDestinationVolume());
					view.setLoadVolumeLabelText(loadInfo);
					break;
				}

			}
		}
	}


	private RestoreItemInfo getVisibleRoot() throws IOException 
	{
		RestoreItemInfo root = model.getRoot();

		return root;
	}
	private void reloadCheckBoxes()
	{
		view.reloadCheckBoxes();
		view.enableActionButton(model.getSelectedSources().length > 0);
	}
	private void reloadTree()
	{
		// Expanded paths are saved before the root is replaced and re-expanded afterward, so open
		// folders survive a version change. They are re-expanded even when loading the root fails.
		FilePath [] expandedPaths = view.getExpandedPaths();
		try {
			view.setRoot(getVisibleRoot());
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		for (FilePath expandPath:expandedPaths)
			view.expand(expandPath, true);
	}
}
