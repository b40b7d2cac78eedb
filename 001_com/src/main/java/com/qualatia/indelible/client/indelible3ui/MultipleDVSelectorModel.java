/*
 * Keeps an ordered list of mixed Volume, ClientFile and FileList items plus an editable flag, and
 * reports changes through IndelibleChangeModel property events. Each add first fires a vetoable
 * event, so a listener can reject the item with PropertyVetoException before the list changes. The
 * add then fires an added event and an item-count event. Items that are already present (by
 * equals) are skipped with no events, index setters replace items silently, and reset swaps in an
 * empty list.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.FilePath;
import com.qualatia.util.Volume;

import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;

public class MultipleDVSelectorModel extends IndelibleChangeModel
{
	public static final String	kSelectedItemNumPropertyName = "selectedItem";
	public static final String	kDirectoryRemoved = "directoryRemoved";
	public static final String	kVolumeRemoved = "volumeRemoved";
	public static final String	kDirectoryAdded = "directoryAdded";
	public static final String	kVolumeAdded = "volumeAdded";
	public static final String	kFileListAdded = "fileListAdded";
	public static final String	kFileListRemoved = "fileListRemoved";
	public static final String	kNumberOfItemsPropertyName = "numberOfItems";
	public static final String	kEditablePropertyName = "editable";
	
	/**
	 * List order is display order, and an index here is the row or panel number the controller
	 * passes in.
	 */
	private ArrayList <Object>	volumesAndDirectories = new ArrayList<Object>();
	private boolean editable;
	
	public MultipleDVSelectorModel()
	{
	}
	
	
	public void addVolume(Volume newVolume)
	throws PropertyVetoException
	{
		addVolume(this, newVolume);
	}
	public void addVolume(Object source, Volume newVolume)
	throws PropertyVetoException 
	{
		// The duplicate check comes before the veto, so a repeated volume fires nothing. The veto
		// event always has this model as its source, while the events after it carry the caller's
		// source. Example: with 2 items, the count event reports 2 to 3.
		if (volumesAndDirectories.contains(newVolume))
			return;
		int oldNumItems = volumesAndDirectories.size();
		fireVetoablePropertyChange(this, MultipleDVSelectorModel.kVolumeAdded, null, newVolume);
		volumesAndDirectories.add(newVolume);
		firePropertyChange(source, MultipleDVSelectorModel.kVolumeAdded, null, newVolume);
		firePropertyChange(source, kNumberOfItemsPropertyName, oldNumItems, volumesAndDirectories.size());
	}
	
	/**
	 * Fires no events, so callers update the view themselves. fileNum must be an existing index,
	 * or ArrayList.set throws.
	 */
	public void setFile(Object source, int fileNum, ClientFile file)
	{
		volumesAndDirectories.set(fileNum, file);
	}
	
	public void setFileList(Object source, int fileNum, FileList fileList)
	{
		volumesAndDirectories.set(fileNum, fileList);
	}
	
	public void setVolume(Object source, int fileNum, Volume volume)
	{
		volumesAndDirectories.set(fileNum, volume);
	}
	
	private void addDirectoryOrFileInternal(Object source, ClientFile newDirectory)
	throws PropertyVetoException 
	{
		// Same sequence as addVolume: skip duplicates, allow a veto, add, then announce the item
		// and the new count.
		if (volumesAndDirectories.contains(newDirectory))
			return;
		int oldNumItems = volumesAndDirectories.size();
		fireVetoablePropertyChange(this, MultipleDVSelectorModel.kDirectoryAdded, null, newDirectory);
		volumesAndDirectories.add(newDirectory);
		firePropertyChange(source, MultipleDVSelectorModel.kDirectoryAdded, null, newDirectory);
		firePropertyChange(source, kNumberOfItemsPropertyName, oldNumItems, volumesAndDirectories.size());
	}
	
	public void addFileList(FileList newFileList)
	throws PropertyVetoException 
	{
		addFileList(this, newFileList);
	}
	
	public void addFileList(Object source, FileList newFileList)
	throws PropertyVetoException 
	{
		if (volumesAndDirectories.contains(newFileList))
			return;
		int oldNumItems = volumesAndDirectories.size();
		fireVetoablePropertyChange(this, MultipleDVSelectorModel.kFileListAdded, null, newFileList);
		volumesAndDirectories.add(newFileList);
		firePropertyChange(source, MultipleDVSelectorModel.kFileListAdded, null, newFileList);
		firePropertyChange(source, kNumberOfItemsPropertyName, oldNumItems, volumesAndDirectories.size());
	}
	
	public void remove(Volume removeVolume)
	{
		// Only a volume removal also fires an item-count event; the ClientFile and FileList
		// removals below fire just their removed event.
		int oldNumItems = volumesAndDirectories.size();
		if (volumesAndDirectories.remove(removeVolume))
		{
			firePropertyChange(this, MultipleDVSelectorModel.kVolumeRemoved, removeVolume, null);
			firePropertyChange(this, kNumberOfItemsPropertyName, oldNumItems, volumesAndDirectories.size());
		}
	}
	
	public void remove(ClientFile removeDirectory)
	{
		if (volumesAndDirectories.remove(removeDirectory))
			firePropertyChange(this, MultipleDVSelectorModel.kDirectoryRemoved, removeDirectory, null);
	}
	
	public void remove(FileList	removeFileList)
	{
		if (volumesAndDirectories.remove(removeFileList))
			firePropertyChange(this, MultipleDVSelectorModel.kFileListRemoved, removeFileList, null);
	}
	
	/**
	 * An index of -1 is ignored. Any other index outside the list makes get throw before anything
	 * is removed.
	 */
	public void removeRow(int rowNum)
	{
		if (rowNum == -1)       // Is nothing selected, we don't really care
		{
			return;
		}
		Object removeObject = volumesAndDirectories.get(rowNum);
		
		rowNum = -1;
		// Removes by value through the typed overload, so the matching removed event fires.
		if (removeObject instanceof Volume)
			remove((Volume)removeObject);
		if (removeObject instanceof ClientFile)
			remove((ClientFile)removeObject);
		if (removeObject instanceof FileList)
			remove((FileList)removeObject);
	}
	
	public int getNumberOfItems()
	{
		return volumesAndDirectories.size();
	}
	
	public Object getItemAt(int index)
	{
		return volumesAndDirectories.get(index);
	}
	
	
	/**
	 * A Volume item maps to its root. A File item is cast to ClientFile. Any other item, such as a
	 * FileList, raises InternalError.
	 */
	public ClientFile getFileForItemAt(int index)
	{
		Object item = volumesAndDirectories.get(index);
		if (item instanceof File)
			return (ClientFile)item;
		if (item instanceof Volume)
			return ((Volume)item).getRoot();
		throw new InternalError("Object "+item+" is not a volume or file");
	}
	
	public void reset(Object eventSource)
	{
		int oldNumItems = volumesAndDirectories.size();
		// A new empty list replaces the old one, and only the count event fires, with no per-item
		// removed events. The editable flag is left untouched.
		volumesAndDirectories = new ArrayList<Object>();
		firePropertyChange(eventSource, kNumberOfItemsPropertyName, oldNumItems, volumesAndDirectories.size());
	}

	public void addDirectoryOrFile(ClientFile addFile)
	throws PropertyVetoException 
	{
		addDirectoryOrFile(this, (Object)addFile);
	}
	
	/**
	 * Dispatches on the runtime type. A ClientFile whose path equals its volume's root path is
	 * stored as the whole Volume.
	 */
	public void addDirectoryOrFile(Object source, Object addObject)
	throws PropertyVetoException 
	{
		if (addObject instanceof Volume)
		{
			Volume volume = (Volume)addObject;
			addVolume(source, volume);
		}
		if (addObject instanceof ClientFile)
		{	
			ClientFile addFile = (ClientFile)addObject;
			Volume volume = addFile.getVolume();
			FilePath volumeRootPath = volume.getRoot().getFilePath();
			FilePath addFilePath = addFile.getFilePath();
			
			// A file at the volume root is treated as the whole volume
			if (volumeRootPath.equals(addFilePath))
				addVolume(source, volume);
			else
			{
				if (addFile.isDirectory())
				{
					// A directory becomes its own base, while a plain file takes its parent path
					// as its base.
					addFile.setBase(addFilePath);
					addDirectoryOrFileInternal(source, addFile);
				}
				else
				{
					addFile.setBase(addFilePath.getParent());
				}
				// Adds the file. For a directory already added just above, the contains check
				// makes this call return with no events.
				addDirectoryOrFileInternal(source, addFile);
			}
		}
		if (addObject instanceof FileList)
		{
			addFileList(source, (FileList)addObject);
		}
	}

	public Object[] getVolumesAndDirectories() 
	{
		// Returns a new array, so callers see a snapshot that later adds and removes do not
		// change.
		Object [] returnObjs = volumesAndDirectories.toArray();
		return (returnObjs);
	}

	public boolean isEditable() 
	{
		return editable;
	}

	public void setEditable(boolean editable) 
	{
		boolean	oldEditable = this.editable;
		this.editable = editable;
		// The event carries the old and new flag values; the controller reacts by rechecking its
		// buttons.
		firePropertyChange(this, kEditablePropertyName, oldEditable, editable);
	}
	
}
