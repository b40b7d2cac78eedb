/*
 * Keeps the client's list of backup destinations, fetched from the OperationSetManager singleton,
 * and the index of the selected one. update() refetches the list at construction, on the manager's
 * destinationsChanged event and when a remove-destination-info completion message arrives through
 * updateFromMessage, and each refetch fires destinationsUpdated. setSelectedDestination fires
 * selectedDestinationNum, which other models and controllers listen to. Callers read the list by
 * index or as a copied array.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedWithErrorsMessage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.log4j.Logger;

public class DestinationListModel extends IndelibleChangeModel implements LogMessageTarget
{
	private BackupDest [] destinations;
	/**
	 * -1 means nothing is selected; otherwise this is an index into destinations.
	 */
	private int selectedDestinationNum = -1;
	private IndelibleVolumeCache indelibleVolumeCache;
	
	public final static String kSelectedDestinationNumPropertyName = "selectedDestinationNum";
	public final static String kDestinationsUpdatedPropertyName = "destinationsUpdated";
	public DestinationListModel()
	{
		super();
		// Starts empty, so getNumDestinations returns 0 rather than throwing a
		// NullPointerException if the first fetch fails.
		destinations = new BackupDest[0];
		OperationSetManager.getOperationSetManager().addPropertyChangeListener("destinationsChanged", 
				new PropertyChangeListener(){

					public void propertyChange(PropertyChangeEvent evt)
					{
						update();
					}});
		update();
	}
	
	public void update()
	{
		try {
			// If the fetch throws, destinations keeps its previous array and the event below still
			// fires.
			destinations = OperationSetManager.getOperationSetManager().getDestinations();
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (UserNotFoundException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	
		// false and true are passed as old and new values, so the two never compare equal and
		// listeners hear of every refresh.
		firePropertyChange(kDestinationsUpdatedPropertyName, false, true);
	}
	
	public int getNumDestinations()
	{
		return destinations.length;
	}
	
	public BackupDest getDestinationAtIndex(int index)
	{
		// index must lie between 0 and getNumDestinations()-1, otherwise the array access throws.
		return destinations[index];
	}
	
	public BackupDest [] getDestinations()
	{
		// Callers get a copy of the array, so changing it leaves the model's list alone; the
		// BackupDest objects themselves are shared.
		BackupDest [] returnList = new BackupDest[destinations.length];
		System.arraycopy(destinations, 0, returnList, 0, destinations.length);
		return returnList;
	}
	
	public void setSelectedDestination(int selectedDestinationNum)
	{
		// -1 is accepted and clears the selection: with 3 destinations, -1 and 0 to 2 are allowed,
		// and 3 throws IllegalArgumentException.
		if (selectedDestinationNum >= -1 && selectedDestinationNum < destinations.length)
		{
			int oldSelectedDestinationNum = this.selectedDestinationNum;
			this.selectedDestinationNum = selectedDestinationNum;
			firePropertyChange(kSelectedDestinationNumPropertyName, oldSelectedDestinationNum, selectedDestinationNum);
		}
		else
			throw new IllegalArgumentException(selectedDestinationNum+" is out of  range, # of destinations = "+destinations.length);
	}
	
	public int getSelectedDestinationNum()
	{
		return selectedDestinationNum;
	}
	
	public BackupDest getSelectedDestination()
	{
		// Returns null when the index is -1.
		if (selectedDestinationNum >= 0)
			return destinations[selectedDestinationNum];
		return null;
	}
	
	public Date getLastBackupTime(BackupDest dest)
	{
		try {
			return OperationSetManager.getOperationSetManager().getLastBackupTimeForDestination(dest);
		} catch (Exception e) 
		{
			// Any failure is logged, and the epoch, new Date(0), is returned instead of null.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return new Date(0);
	}
	
	public void addDestination(ClientFile destinationDirectory)
		throws IOException, UserNotFoundException
	{
		// The list is not reloaded here; it changes only when update() runs.
		OperationSetManager.getOperationSetManager().addDirectoryAsDestination(destinationDirectory, true);
	}

	public void updateFromMessage(LogMessage message)
	{
		// Reloads once removal of destination info finishes, whether it succeeded or had errors.
		if (message instanceof RemoveDestinationInfoCompletedSuccessfullyMessage ||
				message instanceof RemoveDestinationInfoCompletedWithErrorsMessage)
		{
			update();
		}
	}

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache) 
	{
		// The cache is only stored and handed back; nothing in this class reads it.
		this.indelibleVolumeCache = indelibleVolumeCache;
	}
	
	public IndelibleVolumeCache getIndelibleVolumeCache()
	{
		return indelibleVolumeCache;
	}
}
