/*
 * Supplies the predefined set selector with the sets held by the OperationSetManager singleton,
 * keeps the user's current selection and saves the chosen sets. operationSetsChanged events from
 * the manager are passed on through setChanged. Indices are positions in the manager's predefined
 * set list. setSelectedPredefinedSetsIndices must be called before canAddSelectedSetToBackups or
 * addSelectedPredefinedSets, since both read only the stored array.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.ClientFile;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.NameContainsRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class PredefinedSetsSelectorModel extends IndelibleChangeModel
{
	private OperationSetManager osm;
	/**
	 * Never null: starts empty, and a null from the view is stored as an empty array.
	 */
	private int [] selectedIndices = new int[0];
	
	public PredefinedSetsSelectorModel()
	{
		osm = OperationSetManager.getOperationSetManager();
		osm.addPropertyChangeListener("operationSetsChanged", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setChanged(osm, true);
			}
		});
	}
	
	public PredefinedOperationSetInfo[] getPredefinedSetNames()
	{
		return osm.getPredefinedOperationSets();
	}

	public String getDescriptionForSetAtIndex(int index)
	{
		osm = OperationSetManager.getOperationSetManager();
		PredefinedOperationSetInfo predefinedSets[] = osm.getPredefinedOperationSets();

		return predefinedSets[index].getLongDescription();
	}

	public ClientFile getDefaultDestinationRoot()
	{
		// The default destination is cast to a local file system destination; when there is none,
		// null is returned instead of a root.
		LocalFSBackupDest defaultDestination = (LocalFSBackupDest) osm.getDefaultDestination();
		if (defaultDestination != null)
			return defaultDestination.getDestRoot();
		else
			return null;
	}

	public void setSelectedPredefinedSetsIndices(int [] indices)
	{
		if (indices != null)
			selectedIndices = indices;
		else
			selectedIndices = new int [0];
	}

	/**
	 * True once at least one selected set has a non-null defined set. Calling getDefinedSet here
	 * also saves the media set of any CD/DVD set that is checked.
	 */
	public boolean canAddSelectedSetToBackups()
	{
		boolean canAdd;
		if (selectedIndices.length > 0)
		{
			int numberAddable = 0;
			for (int indexToCheck = 0; indexToCheck < selectedIndices.length; indexToCheck++)
			{
				PredefinedOperationSetInfo checkSet = osm.getPredefinedOperationSetAtIndex(selectedIndices[indexToCheck]);
				if (checkSet.getDefinedSet() != null)
					numberAddable++;
			}
			if (numberAddable > 0)
				canAdd = true;
			else
				canAdd = false;
		}
		else
			canAdd = false;
		return canAdd;
	}

	public int addSelectedPredefinedSets()
	{
		// Returns the manager's index for the last set saved, or -1 if none was. For a selection
		// [2, 5] where both save and land at 7 and 8, the result is 8. A set whose save throws is
		// logged and skipped, and the loop goes on with the next one.
		int lastIndex = -1;
		if (selectedIndices.length > 0)
		{
			int numberAddable = 0;
			for (int indexToCheck = 0; indexToCheck < selectedIndices.length; indexToCheck++)
			{
				PredefinedOperationSetInfo checkSet = osm.getPredefinedOperationSetAtIndex(selectedIndices[indexToCheck]);
				if (checkSet.getDefinedSet() != null)
				{
					try
					{
						// Each saved set gets an exclude rule on names containing NTUser before it
						// is handed to saveSet.
						checkSet.getDefinedSet().addExcludeRule(new NameContainsRule("NTUser", false, true));
						OperationSet newSet = osm.saveSet(checkSet.getDefinedSet(), null);
						lastIndex = osm.getIndexForSet(newSet);
					} catch (RemoteException e) 
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					} catch (IOException e) 
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					} catch (UserNotFoundException e) 
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		}
		return lastIndex;
	}
}
