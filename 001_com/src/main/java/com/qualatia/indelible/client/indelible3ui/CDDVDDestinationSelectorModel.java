/*
 * Holds the options of a local CD/DVD backup destination as bound properties and converts them to
 * and from a LocalCDDVDBackupDest. Each option setter stores the value, fires a property change
 * with the old and new values, and marks the model changed, which also drops the cached
 * destination. setDestination loads the fields from an existing destination and clears the changed
 * flag. getDestination builds and caches a destination from the fields when none is cached, and
 * reset restores default values.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.util.logging.ErrorLogMessage;

import org.apache.log4j.Logger;

public class CDDVDDestinationSelectorModel extends IndelibleChangeModel 
{
	/**
	 * Cached destination, set to null by any option setter through setChanged and rebuilt lazily
	 * by getDestination.
	 */
	private LocalCDDVDBackupDest dest;
	private boolean editable;
	public static final String kEditablePropertyName = "editable";
	private int mediaType;
	private int cdFormatType;
	private boolean multiSession;
	private boolean splitLargeFiles;
	private boolean storeCatalog;
	private int numCopies;
	private boolean useMediaInDrive;
	private MediaSet mediaSet;
	private boolean prestageData;
	/**
	 * Starts true, unlike the other flags. Its setter, like setStoreCatalogChangeable, fires an
	 * event but neither marks the model changed nor drops the cached destination.
	 */
	private boolean prestageChangeable = true;
	private boolean storeCatalogChangeable;
	
	
	/**
	 * The property names are instance fields, so listeners such as the controller read them
	 * through a model instance.
	 */
	public String kMediaTypePropertyName = "mediaType";
	public String kCDFormatTypePropertyName = "cdFormatType";
	public String kMultiSessionPropertyName = "multiSession";
	public String kSplitLargeFilesPropertyName = "splitLargeFiles";
	public String kStoreCatalogPropertyName = "storeCatalog";
	public String kNumCopiesPropertyName = "numCopies";
	public String kUseMediaInDrivePropertyName = "useMediaInDrive";
	public String kPrestageDataPropertyName = "prestageData";
	public String kPrestageChangeablePropertyName = "prestageChangeable";
	public String kStoreCatalogChangeablePropertyName = "storeCatalogChangeable";

	public CDDVDDestinationSelectorModel()
	{
	}

	/**
	 * Copies each option through its setter so listeners see the new values. Every setter calls
	 * setChanged(source, true), which sets dest to null, so the inDest stored first is not kept
	 * and later getDestination calls rebuild from the copied fields. The final setChanged(source,
	 * false) clears the changed flag without touching dest.
	 */
	public void setDestination(Object source, LocalCDDVDBackupDest inDest) 
	{
		this.dest = inDest;
		
		setCDFormatType(source, inDest.getCdFormat());
		setMediaType(source, inDest.getMediaType());
		setNumCopies(source, inDest.getNumberOfCopies());
		setMultiSession(source, inDest.isMultipleSessions());
		setSplitLargeFiles(source, inDest.isSplitLargeFiles());
		setStoreCatalog(source, inDest.isStoreCatalog());
		setUseMediaInDrive(source, inDest.isUseMediaInDrive());
		setPrestageData(source, inDest.isPrestage());
		// If reading the media set throws, the error is logged and mediaSet keeps its previous
		// value, so the other options still load.
		try
		{
			this.mediaSet = inDest.getMediaSet();
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception retrieving media set"), e);
		}
		setChanged(source, false);
	}

	public LocalBackupDest getDestination() 
	{			
		// Builds only when nothing is cached, and the same object is returned until an option
		// setter clears dest. The two changeable flags and editable are not copied into it.
		if (dest == null)
		{
			dest = LocalCDDVDBackupDest.getLocalCDDVDBackupDest();
			dest.setCdFormat(cdFormatType);
			dest.setMediaType(mediaType);
			dest.setNumberOfCopies(numCopies);
			dest.setMultipleSessions(multiSession);
			dest.setSplitLargeFiles(splitLargeFiles);
			dest.setStoreCatalog(storeCatalog);
			dest.setUseMediaInDrive(useMediaInDrive);
			dest.setMediaSet(mediaSet);
			dest.setPrestage(prestageData);
		}
		return dest;
	}

	/**
	 * Restores defaults: format 1, media type 0 and one copy. Multi-session, split large files and
	 * catalog are on, media in drive is off, and prestage is on and changeable. mediaSet and
	 * storeCatalogChangeable keep their values, and the model ends marked changed.
	 */
	public void reset(Object source) 
	{
		dest = null;
		setCDFormatType(source, 1);
		setMediaType(source, 0);
		setNumCopies(source, 1);
		setMultiSession(source, true);
		setSplitLargeFiles(source, true);
		setStoreCatalog(source, true);
		setUseMediaInDrive(source, false);
		// Prestage is made changeable before its value is set, so listeners get the enable event
		// before the selection event.
		setPrestageChangeable(source, true);
		setPrestageData(source, true);
	}

	public int getCDFormatType() {
		return cdFormatType;
	}

	public void setCDFormatType(Object source, int cdFormatType) 
	{
		int oldCDFormatType = this.cdFormatType;
		this.cdFormatType = cdFormatType;
		firePropertyChange(source, kCDFormatTypePropertyName, oldCDFormatType, cdFormatType);
		setChanged(source, true);
	}

	public int getMediaType() 
	{
		return mediaType;
	}

	public void setMediaType(Object source, int mediaType) 
	{
		int oldMediaType = this.mediaType;
		this.mediaType = mediaType;
		firePropertyChange(source, kMediaTypePropertyName, oldMediaType, mediaType);
		setChanged(source, true);
	}

	public boolean isMultiSession() 
	{
		return multiSession;
	}

	public void setMultiSession(Object source, boolean multiSession) 
	{
		boolean oldMultiSession = this.multiSession;
		this.multiSession = multiSession;
		firePropertyChange(source, kMultiSessionPropertyName, oldMultiSession, multiSession);
		setChanged(source, true);
	}

	public int getNumCopies() 
	{
		return numCopies;
	}


	public void setPrestageData(Object source, boolean prestageData) 
	{
		boolean oldPrestageData = this.prestageData;
		this.prestageData = prestageData;
		firePropertyChange(source, kPrestageDataPropertyName, oldPrestageData, prestageData);
		setChanged(source, true);
	}
	
	public boolean isPrestageData() 
	{
		return prestageData;
	}


	public void setNumCopies(Object source, int numCopies) 
	{
		int oldNumCopies = this.numCopies;
		this.numCopies = numCopies;
		firePropertyChange(source, kNumCopiesPropertyName, oldNumCopies, numCopies);
		setChanged(source, true);
	}

	public boolean isSplitLargeFiles() 
	{
		return splitLargeFiles;
	}

	public void setSplitLargeFiles(Object source, boolean splitLargeFiles) 
	{
		boolean oldSplitLargeFiles = this.splitLargeFiles;
		this.splitLargeFiles = splitLargeFiles;
		firePropertyChange(source, kSplitLargeFilesPropertyName, oldSplitLargeFiles, splitLargeFiles);
		setChanged(source, true);
	}

	public boolean isStoreCatalog() 
	{
		return storeCatalog;
	}

	public void setStoreCatalog(Object source, boolean storeCatalog) 
	{
		boolean oldStoreCatalog = this.storeCatalog;
		this.storeCatalog = storeCatalog;
		firePropertyChange(source, kStoreCatalogPropertyName, oldStoreCatalog, storeCatalog);
		setChanged(source, true);
	}

	public boolean isUseMediaInDrive() 
	{
		return useMediaInDrive;
	}

	public void setUseMediaInDrive(Object source, boolean useMediaInDrive) 
	{
		boolean oldUseMediaInDrive = this.useMediaInDrive;
		this.useMediaInDrive = useMediaInDrive;
		firePropertyChange(source, kUseMediaInDrivePropertyName, oldUseMediaInDrive, useMediaInDrive);
		setChanged(source, true);
	}
	
	/**
	 * Drops the cached destination whenever the model becomes changed; clearing the flag keeps the
	 * cache.
	 */
	protected void setChanged(Object source, boolean newChanged)
	{
		if (newChanged)
			dest = null;
		super.setChanged(source, newChanged);
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Stores the flag without firing an event or marking the model changed.
	 */
	public void setEditable(boolean editable) 
	{
		this.editable = editable;
	}

	public boolean isPrestageChangeable() 
	{
		return prestageChangeable;
	}

	public void setPrestageChangeable(Object source, boolean prestageChangeable) 
	{
		boolean oldPrestageChangeable = this.prestageChangeable;
		this.prestageChangeable = prestageChangeable;
		firePropertyChange(source, kPrestageChangeablePropertyName, oldPrestageChangeable, prestageChangeable);
			
	}

	public boolean isStoreCatalogChangeable() {
		return storeCatalogChangeable;
	}

	public void setStoreCatalogChangeable(Object source, boolean storeCatalogChangeable) 
	{
		boolean oldStoreCatalogChangeable = this.storeCatalogChangeable;
		this.storeCatalogChangeable = storeCatalogChangeable;
		firePropertyChange(source, kStoreCatalogChangeablePropertyName, oldStoreCatalogChangeable, storeCatalogChangeable);
	}
}
