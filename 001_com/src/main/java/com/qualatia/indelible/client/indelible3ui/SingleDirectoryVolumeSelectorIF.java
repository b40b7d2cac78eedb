/*
 * Declares a view that picks a single directory or volume as a ClientFile and reports add and
 * remove actions to an AddRemoveEditTarget. It also carries a panel number that tells panels
 * apart.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;

public interface SingleDirectoryVolumeSelectorIF 
{

	public abstract void setTarget(AddRemoveEditTarget target);

	public abstract void addSelected();

	public abstract void removeSelected();

	public abstract void setFile(ClientFile file);

	public abstract ClientFile getFile();
	
	public abstract void setPanelNum(int inPanelNum);
	
	public abstract int getPanelNum();

	public abstract void showClearButton(boolean show);

}
