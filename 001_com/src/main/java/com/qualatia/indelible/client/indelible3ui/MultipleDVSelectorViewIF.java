/*
 * Calls a volume and directory selector view supplies to its controller: choosing an item,
 * toggling add and remove, showing the item list, reporting a rejected file and updating one
 * numbered panel.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;

import java.beans.PropertyVetoException;

public interface MultipleDVSelectorViewIF
{
	/**
	 * The controller handles ClientFile and FileList results and treats null as no choice.
	 */
	public abstract Object chooseDirectoryOrFile();
	public abstract void	setModel(MultipleDVSelectorModel model);
	
	public abstract void enableAdd(boolean add);
	public abstract void enableRemove(boolean remove);

	public abstract void setDisplayList(Object[] objects);

	public abstract void showBadFileDialog(String message);
	
	public abstract void setFile(int panelNum, ClientFile file)
	throws PropertyVetoException;
	
	public abstract void setFileList(int panelNum, FileList fileList)
	throws PropertyVetoException;

}
