package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupDest;

import java.util.Date;

/**
 * A view showing one row per destination, indexed the same way as DestinationListModel.
 */
public interface DestinationListViewIF 
{
    /**
     * The model supplies the destinations and the selection this view shows.
     */
    public void setModel(DestinationListModel model);
    
    /**
     * Updates the name and lastBackup displayed at the list item associated with index to reflect 
     * the specified destination
     * @param index - the index of the list item to update
     * @param dest - the destination
     * @param lastBackupDate - the last backup date for the destination
     */
	public void setBackupDestinationAtIndex(int index, BackupDest dest, Date lastBackupDate);
	
	public void memberSelected(int index);
	
	/**
	 * Sets the select/deselect select box on the row at index
	 * @param index - the index of the row
	 * @param selected - whether the row is selected
	 */
	public void setSelected(int index, boolean selected);
	
	/**
	 * Removes the row as specified
	 * @param index - the index of the row to remove
	 */
	public void removeSetAtIndex(int index);
	
	public int getNumDestinations();
}
