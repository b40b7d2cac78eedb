/*
 * Abstract base for predefined operation-set selectors that target the operation set manager's
 * default backup destination. The manager is supplied at construction. System info and the volume
 * manager are fetched once, when the fields are initialized. Subclasses use getDefaultDestination
 * to look up the current destination and getDestinationName to turn it into a display name.
 */
package com.qualatia.indelible.client.indelible3ui.operationsetselectors;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.indelible3ui.OperationSetManager;
import com.qualatia.indelible.client.indelible3ui.PredefinedOperationSetSelector;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.VolumeManager;

import org.apache.log4j.Logger;

public abstract class DefaultDestinationDriveSelector implements
		PredefinedOperationSetSelector {
	protected SystemInfo			systemInfo = SystemInfo.getSystemInfo();
	/**
	 * Depends on declaration order: systemInfo is initialized first, so it is already set when
	 * this initializer calls it.
	 */
	protected VolumeManager			volumeManager = systemInfo.getVolumeManager();
	protected OperationSetManager	osm;
	Logger							logger = Logger
													.getLogger(getClass());
	
	public DefaultDestinationDriveSelector(OperationSetManager inOSM) {

		osm = inOSM;
	}

	/**
	 * Get the default destination for backups from the operation set manager.
	 * @return the default destination, or null if none is defined
	 */
	
	public BackupDest getDefaultDestination()
	{		
		BackupDest		returnDest = null;

		returnDest = osm.getDefaultDestination();
		
		return returnDest;
	}
	
	/**
	 * A null destination gets the localized "<not defined>" label instead of toString, so callers
	 * can build a name before any destination is chosen.
	 */
	protected String getDestinationName(BackupDest destination)
	{
		String destinationName;
		if (destination != null)
		{
			destinationName = destination.toString();
		}
		else
		{
			destinationName = Internationalization.__("<not defined>");
		}
		
		return destinationName;
	}

}
