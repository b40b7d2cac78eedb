/*
 * Connects a selector view to a MultipleDVSelectorModel that holds volumes, directories and file
 * lists. Items come in from the view's chooser, from direct accept and select calls, or from drops
 * onto numbered panels, and each is handed to the model. setModel registers the controller as the
 * model's listener, and every event it receives ends by refreshing the view's list. The add and
 * remove buttons follow the model's editable flag. setModel has to be called before any method
 * that touches the model, because the model field is null until then.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

public class MultipleDVSelectorController implements PropertyChangeListener
{
	MultipleDVSelectorViewIF view;
	MultipleDVSelectorModel model;
	
	public MultipleDVSelectorController(MultipleDVSelectorViewIF inView)
	{
		view = inView;
	}
	
	public void addSelected()
	{
		// A null result means nothing was chosen, so the model is left unchanged.
		Object selectedObject = view.chooseDirectoryOrFile();
		if (selectedObject != null)
			selectFile(selectedObject);
	}
	
	/**
	 * An index of -1 means no row is selected, and the model ignores it; the buttons are rechecked
	 * either way.
	 */
	public void removeRow(int selectedRowNum)
	{
		model.removeRow(selectedRowNum);
		checkAndEnableButtons();
	}

	/**
	 * Turns the path into a ClientFile through SystemInfo and adds it. A veto or an I/O failure
	 * returns false without showing a dialog, whereas selectFile shows one.
	 */
	public boolean acceptFile(File newFile)
	{
		try
		{
			ClientFile	acceptFile = SystemInfo.getSystemInfo().getClientFileForPath(newFile.getAbsolutePath());
			model.addDirectoryOrFile(acceptFile);
			checkAndEnableButtons();
		}
		catch (PropertyVetoException e)
		{
			return false;
		}
		catch (IOException e) 
		{
			return false;
		}
		return true;
	}
	
	public boolean acceptFileList(FileList newFileList)
	{
		try
		{
			model.addFileList(newFileList);
			checkAndEnableButtons();
		}
		catch (PropertyVetoException e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Objects that are neither a ClientFile nor a FileList are ignored. A veto's message is shown
	 * in the bad-file dialog.
	 */
	public void selectFile(Object newFile)	// TODO - there should be only one
									// way to add a volume or directory 
	{
		try 
		{
			if (newFile instanceof ClientFile)
				model.addDirectoryOrFile((ClientFile)newFile);
			if (newFile instanceof FileList)
				model.addFileList((FileList)newFile);

		} 
		catch (PropertyVetoException e) 
		{
			view.showBadFileDialog(e.getMessage());
		}
	}
	public void setModel(MultipleDVSelectorModel newModel)
	{
		this.model = newModel;
		model.addPropertyChangeListener(this);
		// Both the first list display and the first button state are queued to run on the UI
		// thread.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

			public void runTrapped() 
			{
				updateListDisplay();
				checkAndEnableButtons();
				
			}});
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		Object	newValue = evt.getNewValue();
		// A reset or an editable change only rechecks the buttons; the list is still refreshed at
		// the end.
		if (evt.getPropertyName().equals("reset"))
		{
			checkAndEnableButtons();
		}
		else if (evt.getPropertyName().equals(MultipleDVSelectorModel.kEditablePropertyName))
		{
			checkAndEnableButtons();
		}
		else if (newValue != null && model.getNumberOfItems() != 0)
		{
			if (newValue instanceof Volume)
			{
				Volume newVolume = (Volume)newValue;
				newVolume.getRoot();
			}
			if (newValue instanceof ClientFile)
			{
				ClientFile newFile = (ClientFile)newValue;
				String pathName = newFile.getAbsolutePath();
				try 
				{
					Volume fileVolume = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(pathName);
					String volumeName = fileVolume.getVolumeName();
					String volumePath = fileVolume.getRoot().getAbsolutePath();
					String filePath = pathName.substring(volumePath.length());
				} 
				catch (IOException e) 
				{
				}
			}
			if (newValue instanceof FileList)
			{
			}
			checkAndEnableButtons();
		}
		// Runs for every event, so the view's list always matches the model's current array.
		updateListDisplay();
	}
	
	void updateListDisplay()
	{
		Object [] displayObjects = model.getVolumesAndDirectories();
		view.setDisplayList(displayObjects);
	}
	
	/**
	 * When the model is not editable, both buttons are disabled. When it is editable, only add is
	 * enabled, and remove keeps whatever state it had.
	 */
	void checkAndEnableButtons()
	{
		if (model.isEditable())
		{
			view.enableAdd(true);
		}
		else
		{
			view.enableAdd(false);
			view.enableRemove(false);
		}
	}

	/**
	 * A panel number at or past the item count means the drop landed on an empty slot, so the item
	 * is appended. For example, with 2 items a drop on panel 2 adds a third. A drop on an existing
	 * panel replaces that item: the whole Volume if the file is its volume's root, otherwise the
	 * file itself. The model's setters fire no events, so the view is updated directly.
	 */
	public void fileDropped(int panelNum,
			SingleDirectoryVolumeSelectorIF selector, ClientFile droppedFile) 
	{
		boolean add = false;
		if (panelNum >= model.getNumberOfItems())
			add = true;
		Volume volume = droppedFile.getVolume();
		try
		{
			if (add)
			{
				model.addDirectoryOrFile(this, droppedFile);
			}
			else if (volume.getRoot().getFilePath().equals(droppedFile.getFilePath()))
			{
				model.setVolume(this, panelNum, volume);
				view.setFile(panelNum, droppedFile);
			}
			else
			{
				model.setFile(this, panelNum, droppedFile);
				view.setFile(panelNum, droppedFile);
			}
		}
		catch (PropertyVetoException e)
		{
			view.showBadFileDialog(e.getMessage());
		}
	}
	
	/**
	 * Same rule as fileDropped: a panel number at or past the item count appends, and anything
	 * lower replaces that slot and updates the view directly.
	 */
	public void fileListDropped(int panelNum, SingleDirectoryVolumeSelectorIF selector, FileList droppedFileList) 
	{
		boolean add = false;
		if (panelNum >= model.getNumberOfItems())
			add = true;
		
		try
		{
			if (add)
			{
				model.addFileList(this, droppedFileList);
			}
			else
			{
				model.setFileList(this, panelNum, droppedFileList);
				view.setFileList(panelNum, droppedFileList);
			}
		}
		catch (PropertyVetoException e)
		{
			view.showBadFileDialog(e.getMessage());
		}
		
	}

}
