/*
 * Represents one optical drive as a BurnDevice, built from a dictionary whose values are strings,
 * nested tables or arrays. Tray, eject and reservation actions go to the writer given to the
 * constructor, with this device passed along. New status arrives through setStatus, which derives
 * media state, then media status and type (both read the new media state), then burn state, and
 * then sends a BurnDeviceStatusChanged event. Burn state changes wake threads waiting on this
 * object's monitor. Space and speed queries read the last status table and return zero or an empty
 * array before the first status arrives.
 */
package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnDeviceStatusChanged;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * OSX CD/DVD device
 *
 */
public class MacOSXCDDVDDevice extends BurnDevice
{
	/**
	 * Keys looked up in the property and status tables; flag values are strings where a missing
	 * value or "0" counts as false, except write capabilities, which must equal "1".
	 */
	public static final String kDRDeviceSupportLevelKey = "DRDeviceSupportLevelKey";
	public static final String kDRDeviceIORegistryEntryPathKey = "DRDeviceIORegistryEntryPathKey";
	public static final String kDRDeviceWriteCapabilitiesKey = "DRDeviceWriteCapabilitiesKey";
	public static final String kDRDeviceVendorNameKey = "DRDeviceVendorNameKey";
	public static final String kDRDeviceProductNameKey = "DRDeviceProductNameKey";
	public static final String kDRDeviceFirmwareRevisionKey = "DRDeviceFirmwareRevisionKey";
	public static final String kDRDevicePhysicalInterconnectKey = "DRDevicePhysicalInterconnectKey";
	public static final String kDRDevicePhysicalInterconnectLocationKey = "DRDevicePhysicalInterconnectLocationKey";
	public static final String kDRDeviceCanWriteKey = "DRDeviceCanWriteKey";
	public static final String kDRDeviceCanWriteCDKey = "DRDeviceCanWriteCDKey";
public static final String kDRDeviceCanWriteCDRKey = "DRDeviceCanWriteCDRKey";
public static final String kDRDeviceCanWriteCDRWKey = "DRDeviceCanWriteCDRWKey";
public static final String kDRDeviceCanWriteDVDKey = "DRDeviceCanWriteDVDKey";
public static final String kDRDeviceCanWriteDVDRKey = "DRDeviceCanWriteDVDRKey";
public static final String kDRDeviceCanWriteDVDRWKey = "DRDeviceCanWriteDVDRWKey";
public static final String kDRDeviceCanWriteDVDRAMKey = "DRDeviceCanWriteDVDRAMKey";
public static final String kDRDeviceCanTestWriteCDKey = "DRDeviceCanTestWriteCDKey";
public static final String kDRDeviceCanTestWriteDVDKey = "DRDeviceCanTestWriteDVDKey";
public static final String kDRDeviceCanWriteCDTextKey = "DRDeviceCanWriteCDTextKey";
public static final String kDRDeviceCanUnderrunProtectCDKey = "DRDeviceCanUnderrunProtectCDKey";
public static final String kDRDeviceCanUnderrunProtectDVDKey = "DRDeviceCanUnderrunProtectDVDKey";
public static final String kDRDeviceIsBusyKey = "DRDeviceIsBusyKey";
public static final String kDRDeviceIsTrayOpenKey = "DRDeviceIsTrayOpenKey";
	public static final String kDRDeviceMaximumWriteSpeedKey = "DRDeviceMaximumWriteSpeedKey";
	public static final String kDRDeviceCurrentWriteSpeedKey = "DRDeviceCurrentWriteSpeedKey";
	public static final String kDRDeviceBurnSpeedsKey = "DRDeviceBurnSpeedsKey";
	
	public static final String kDRDeviceMediaStateKey = "DRDeviceMediaStateKey";
	public static final String kDRDeviceMediaInfoKey = "DRDeviceMediaInfoKey";
	
	public static final String kDRDeviceMediaTypeKey = "DRDeviceMediaTypeKey";
	public static final String kDRDeviceMediaBSDNameKey = "DRDeviceMediaBSDNameKey";
	
	public static final String kDRDeviceMediaIsBlankKey = "DRDeviceMediaIsBlankKey";
	public static final String kDRDeviceMediaIsAppendableKey = "DRDeviceMediaIsAppendableKey";
	public static final String kDRDeviceMediaIsErasableKey = "DRDeviceMediaIsErasableKey";
	public static final String kDRDeviceMediaIsOverwritableKey = "DRDeviceMediaIsOverwritableKey";
	public static final String kDRDeviceMediaIsReservedKey = "DRDeviceMediaIsReservedKey";
	
	public static final String kDRDeviceMediaFreeSpaceKey = "DRDeviceMediaFreeSpaceKey";
	public static final String kDRDeviceMediaUsedSpaceKey = "DRDeviceMediaUsedSpaceKey";
	public static final String kDRDeviceMediaBlocksFreeKey = "DRDeviceMediaBlocksFreeKey";
	public static final String kDRDeviceMediaBlocksUsedKey = "DRDeviceMediaBlocksUsedKey";
	public static final String kDRDeviceMediaSessionCountKey = "DRDeviceMediaSessionCountKey";
	public static final String kDRDeviceMediaClassKey = "DRDeviceMediaClassKey";
	public static final String kDRDeviceLoadingMechanismCanOpenKey = "DRDeviceLoadingMechanismCanOpenKey";
	
	/**
	 * Values the media-state entry may hold; getMediaStateFromStatus maps each to a MediaState.
	 */
	public static final String kDRDeviceMediaStateMediaPresent = "DRDeviceMediaStateMediaPresent";
	public static final String kDRDeviceMediaStateNone = "DRDeviceMediaStateNone";
	public static final String kDRDeviceMediaStateInTransition = "DRDeviceMediaStateInTransition";

	/**
	 * Media-type strings matched by getMediaTypeFromStatus; any other non-empty string maps to
	 * kMediaTypeUnknown.
	 */
	public static final String kDRDeviceMediaTypeCDR = "DRDeviceMediaTypeCDR";
	public static final String kDRDeviceMediaTypeCDROM = "DRDeviceMediaTypeCDROM";
	public static final String kDRDeviceMediaTypeCDRW = "DRDeviceMediaTypeCDRW";
	public static final String kDRDeviceMediaTypeDVDPlusR = "DRDeviceMediaTypeDVDPlusR";
	public static final String kDRDeviceMediaTypeDVDPlusRDoubleLayer = "DRDeviceMediaTypeDVDPlusRDoubleLayer";
	public static final String kDRDeviceMediaTypeDVDPlusRW = "DRDeviceMediaTypeDVDPlusRW";
	public static final String kDRDeviceMediaTypeDVDR = "DRDeviceMediaTypeDVDR";
	public static final String kDRDeviceMediaTypeDVDRAM = "DRDeviceMediaTypeDVDRAM";
	public static final String kDRDeviceMediaTypeDVDROM = "DRDeviceMediaTypeDVDROM";
	public static final String kDRDeviceMediaTypeDVDRW = "DRDeviceMediaTypeDVDRW";
	public static final String kDRDeviceMediaTypeUnknown = "DRDeviceMediaTypeUnknown";
	
	private MacOSXCDDVDWriter writer;
	/**
	 * The constructor's dictionary, kept as the same table and merged into by updateInfo, so
	 * callers holding it see those changes too.
	 */
	private Hashtable<String, Object>props;
	/**
	 * Last table passed to setStatus; null until the first call, which getAvailableSpace and
	 * getAvailableSpeeds check for.
	 */
	private Hashtable<String, Object>status;
	/**
	 * Read and written only through the synchronized getter and setter, so waiters can rely on
	 * notifyAll after each change.
	 */
	private BurnState burnState = BurnState.kEmptyState;
	private MediaState mediaState = MediaState.kEmptyState;
	private MediaType mediaType = MediaType.kMediaTypeNone;
	private MediaStatus mediaStatus = MediaStatus.kNoMediaStatus;
	private boolean trayOpen, canTrayOpen;
	/**
	 * Successful acquireExclusiveAccess calls minus releaseExclusiveAccess calls; access counts as
	 * exclusive while this is above zero.
	 */
	private int deviceReserved;
	/**
	 * Updated only by getMediaStatusFromStatus while media is present; otherwise it keeps its
	 * previous value.
	 */
	private boolean mediaReserved;
	
	public MacOSXCDDVDDevice(MacOSXCDDVDWriter writer, Hashtable<String, Object>dict, CheckCorrectDispatchThread threadChecker)
	{
		// The name joins vendor and product with a space, so a missing entry appears as "null" in
		// it; the ID comes from the IORegistry path.
		super((String)dict.get(kDRDeviceVendorNameKey)+" "+(String)dict.get(kDRDeviceProductNameKey), 
						new BurnDeviceID((String)dict.get(kDRDeviceIORegistryEntryPathKey)), threadChecker); 
		
		// The tray counts as openable unless the entry is missing or "0".
		String canTrayOpenStr = (String)(dict.get(kDRDeviceLoadingMechanismCanOpenKey));
		if (canTrayOpenStr != null && !canTrayOpenStr.equals("0"))
			canTrayOpen = true;
		else
			canTrayOpen = false;
		this.writer = writer;
		props = dict; 
		status = null;
	}

	public String getIORegPath(){
		return (String)props.get(kDRDeviceIORegistryEntryPathKey);
	}
	
	public String getBSDName() 
	{
		// Reads the media info from the property table, not from the status table, so it reflects
		// only what the constructor or updateInfo stored; null when there is no media info.
		Hashtable<String, Object>mediaInfo = (Hashtable<String, Object>)props.get(kDRDeviceMediaInfoKey);
		if (mediaInfo != null)
		{
			return (String)mediaInfo.get(kDRDeviceMediaBSDNameKey);
		}
		return null;
	}
	
	public MediaType[] getSupportedMedia() {
		// Only CD-R, CD-RW, DVD-R and DVD-RW are checked, each only when its flag is exactly "1",
		// and they are added in that fixed order; no capability table gives an empty array.
		Hashtable<String, Object>writeCapabilities = (Hashtable<String, Object>)props.get(kDRDeviceWriteCapabilitiesKey);
		ArrayList<MediaType> supported = new ArrayList<MediaType>();
		if (writeCapabilities != null)
		{
			String isCDRCapable = (String)writeCapabilities.get(kDRDeviceCanWriteCDRKey);
			if ("1".equals(isCDRCapable))
				supported.add(MediaType.kMediaTypeCDR);
			String isCDRWCapable = (String)writeCapabilities.get(kDRDeviceCanWriteCDRWKey);
			if ("1".equals(isCDRWCapable))
				supported.add(MediaType.kMediaTypeCDRW);
			String isDVDRCapable = (String)writeCapabilities.get(kDRDeviceCanWriteDVDRKey);
			if ("1".equals(isDVDRCapable))
				supported.add(MediaType.kMediaTypeDVDR);
			String isDVDRWCapable = (String)writeCapabilities.get(kDRDeviceCanWriteDVDRWKey);
			if ("1".equals(isDVDRWCapable))
				supported.add(MediaType.kMediaTypeDVDRW);
		}
		MediaType [] returnTypes = new MediaType[supported.size()];
		returnTypes = supported.toArray(returnTypes);
		return returnTypes;
	}

	public void closeTray() throws IOException {
		writer.closeTray(this);

	}

	public void ejectMedia() throws IOException {
		writer.eject(this);

	}

	public synchronized BurnState getBurnState() {
		return burnState;
	}

	/**
	 * Notifies only on a real change, so a thread waiting on this device for a new burn state is
	 * not woken by repeated equal states.
	 */
	protected synchronized void setBurnState(BurnState newState)
	{
		if (burnState != newState)
		{
			burnState = newState;
			this.notifyAll();
		}
	}

	public void openTray() throws IOException {
		writer.openTray(this);

	}

	public Hashtable<String, Object> getStatus()
	{
		return status;
	}
	
	/**
	 * A busy flag other than "0" wins over the media entry; a missing or unrecognised media state
	 * string leaves kEmptyState.
	 */
	MediaState getMediaStateFromStatus(Hashtable<String, Object> status)
	{
		MediaState returnMediaState = MediaState.kEmptyState;
		String deviceIsBusyStr = (String)status.get(kDRDeviceIsBusyKey);
		if (deviceIsBusyStr != null && !deviceIsBusyStr.equals("0"))
			returnMediaState = MediaState.kDeviceInUseState;
		else
		{
			String mediaStateStr = (String)status.get(kDRDeviceMediaStateKey);
			if (mediaStateStr != null)
			{
				if (mediaStateStr.equals(kDRDeviceMediaStateInTransition))
					returnMediaState = MediaState.kTransitioningState;
				if (mediaStateStr.equals(kDRDeviceMediaStateNone))
					returnMediaState = MediaState.kEmptyState;
				if (mediaStateStr.equals(kDRDeviceMediaStateMediaPresent))
					returnMediaState = MediaState.kPresentState;
			}
		}
		return returnMediaState;
	}

	/**
	 * Depends on the mediaState field, so it must run after that field has been updated for this
	 * status; returns kNoMediaStatus unless media is present and a media info table exists.
	 */
	MediaStatus getMediaStatusFromStatus(Hashtable<String, Object> status)
	{
		Hashtable<String, Object>mediaInfo = (Hashtable<String, Object>)status.get(kDRDeviceMediaInfoKey);
		if (mediaInfo != null && mediaState == MediaState.kPresentState)
		{
			String isAppendableStr = (String)mediaInfo.get(kDRDeviceMediaIsAppendableKey);
			boolean appendable = false;
			boolean blank = false;
			boolean erasable = false;
			boolean overwritable = false;
			boolean notWritable = true;
			if (isAppendableStr != null && !isAppendableStr.equals("0"))
				appendable = true;
			
			String isBlankStr = (String)mediaInfo.get(kDRDeviceMediaIsBlankKey);
			if (isBlankStr != null && !isBlankStr.equals("0"))
				blank = true;
			
			String isErasableStr = (String)mediaInfo.get(kDRDeviceMediaIsErasableKey);
			if (isErasableStr != null && !isErasableStr.equals("0"))
				erasable = true;
			
			String isOverwritableStr = (String)mediaInfo.get(kDRDeviceMediaIsOverwritableKey);
			if (isOverwritableStr != null && !isOverwritableStr.equals("0"))
				overwritable = true;
			
			// Writability comes from the media type, which getMediaTypeFromStatus also derives
			// using the mediaState field.
			if (getMediaTypeFromStatus(status).isWritable())
				notWritable = false;
			
			// The reservation flag is read from the top-level status table, not from the media
			// info.
			String mediaReservedStatus = (String)status.get(kDRDeviceMediaIsReservedKey);
			if (mediaReservedStatus != null && !mediaReservedStatus.equals("0"))
				mediaReserved = true;
			else
				mediaReserved = false;
			
			MediaStatus returnStatus = new MediaStatus(blank, erasable, overwritable, appendable, false, notWritable);
			return returnStatus; 
			
		}
		MediaStatus returnStatus = MediaStatus.kNoMediaStatus;
		return returnStatus;
	}
	
	/**
	 * Gives kMediaTypeNone when no media is present or the type string is missing or empty, and
	 * kMediaTypeUnknown for unrecognised text; for example "DRDeviceMediaTypeDVDR" gives
	 * kMediaTypeDVDR.
	 */
	MediaType getMediaTypeFromStatus(Hashtable<String, Object> status)
	{
		MediaType returnMediaType = null;
		Hashtable<String, Object>mediaInfo = (Hashtable<String, Object>)status.get(kDRDeviceMediaInfoKey);
		if (mediaInfo != null && mediaState == MediaState.kPresentState)
		{
			String mediaTypeStr = (String)mediaInfo.get(kDRDeviceMediaTypeKey);
			if (mediaTypeStr != null && !mediaTypeStr.equals(""))
			{
				if (mediaTypeStr.equals(kDRDeviceMediaTypeCDR))
					returnMediaType = MediaType.kMediaTypeCDR;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeCDROM))
					returnMediaType = MediaType.kMediaTypeCDROM;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeCDRW))
					returnMediaType = MediaType.kMediaTypeCDRW;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDPlusR))
					returnMediaType = MediaType.kMediaTypeDVDPlusR;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDPlusRDoubleLayer))
					returnMediaType = MediaType.kMediaTypeDVDPlusRDoubleLayer;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDPlusRW))
					returnMediaType = MediaType.kMediaTypeDVDPlusRW;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDR))
					returnMediaType = MediaType.kMediaTypeDVDR;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDRAM))
					returnMediaType = MediaType.kMediaTypeDVDRAM;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDROM))
					returnMediaType = MediaType.kMediaTypeDVDROM;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeDVDRW))
					returnMediaType = MediaType.kMediaTypeDVDRW;
				if (mediaTypeStr.equals(kDRDeviceMediaTypeUnknown))
					returnMediaType = MediaType.kMediaTypeUnknown;
				if (returnMediaType == null)
					returnMediaType = MediaType.kMediaTypeUnknown;
			}
			else
				returnMediaType = MediaType.kMediaTypeNone;
		}
		else
			returnMediaType = MediaType.kMediaTypeNone;
		return returnMediaType;
	}

	/**
	 * Leaves the empty burn state only when media is present; once left, the state stays until the
	 * media state becomes empty, and transitioning or busy states change nothing. CD-ROM and
	 * DVD-ROM always count as burnt media.
	 */
	void setBurnStateFromStatus(Hashtable<String, Object> status)
	{
		if (mediaState.equals(MediaState.kPresentState) && burnState.equals(BurnState.kEmptyState))
			if (!(mediaType.equals(MediaType.kMediaTypeCDROM)) && !(mediaType.equals(MediaType.kMediaTypeDVDROM)))
			{
				// Uses the status table just stored by setStatus; for example 10 free blocks give
				// 20480 bytes, which is above zero, so the media counts as blank.
				if (getAvailableSpace() > 0)
					setBurnState(BurnState.kBlankMediaMounted);
				else
					setBurnState(BurnState.kBurntMediaMounted);
			}
			else
				setBurnState(BurnState.kBurntMediaMounted);

		if (mediaState.equals(MediaState.kEmptyState))
			setBurnState(BurnState.kEmptyState);

	}
	
	public void setStatus(Hashtable<String, Object> status) {
		// Stored first because getAvailableSpace, reached through setBurnStateFromStatus, reads
		// this field.
		this.status = status;
		String isTrayOpenStr = (String)status.get(kDRDeviceIsTrayOpenKey);
		if (isTrayOpenStr != null && !isTrayOpenStr.equals("0"))
			trayOpen = true;
		else
			trayOpen = false;
		// Order matters: media status and type read the new mediaState, and the burn state reads
		// all three.
		mediaState = getMediaStateFromStatus(status);
		mediaStatus = getMediaStatusFromStatus(status);
		mediaType = getMediaTypeFromStatus(status);
		setBurnStateFromStatus(status);
		BurnDeviceStatusChanged statusEvent = new BurnDeviceStatusChanged((this), this, status);
		// Listeners receive the raw status table along with this device.
		deliverySupport.sendEventNoError(statusEvent);

	}

	/**
	 * Free blocks times 2048 bytes; for example "100" gives 204800. A missing table or entry gives
	 * 0, and an unparsable value is logged and also gives 0.
	 */
	public long getAvailableSpace() {
		long spaceAvailable = 0l;
		if (status != null)
		{
			Hashtable<String, Object>mediaInfo = (Hashtable<String, Object>)status.get(kDRDeviceMediaInfoKey);
			if (mediaInfo != null)
			{
				String spaceString = (String)mediaInfo.get(kDRDeviceMediaBlocksFreeKey);
				if (spaceString != null)
				{
					try {
						spaceAvailable = Long.parseLong(spaceString) * 2048l;	// CD Media is 2048 bytes/block
					} catch (NumberFormatException e) {
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Parse error for {0} when parsing media free space", new Serializable[]{spaceString}));
					}
				}
			}
		}
		return spaceAvailable;
	}

	public MediaState getMediaState() {
		return mediaState;
	}

	public MediaStatus getMediaStatus() {
		return mediaStatus;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public double [] getAvailableSpeeds()
	{
		// Stays empty when there is no status, media info or speed array.
		double returnBurnSpeeds[] = new double[0];
		if (status != null)
		{
			Hashtable<String, Object>mediaInfo = (Hashtable<String, Object>)status.get(kDRDeviceMediaInfoKey);
			if (mediaInfo != null)
			{
				Object [] burnSpeedStrs = (Object[])((Object[])mediaInfo.get(kDRDeviceBurnSpeedsKey));
				if (burnSpeedStrs != null)
				{
					// Slot 0 holds the 1x rate in KB/s for CD or DVD, and the listed speeds follow
					// from slot 1; for example two CD speeds give three entries starting with
					// 176.4. Non-string entries are left at 0.0.
					returnBurnSpeeds = new double[burnSpeedStrs.length + 1];
					if (getMediaType().isCDMedia())
						returnBurnSpeeds[0] = 176.4;	// One CD is 1x (176.4 KB / sec)
					else
						returnBurnSpeeds[0] = 1385.0;	// One DVD is 1x (1385 KB / sec)
					for (int curBurnSpeedNum = 0; curBurnSpeedNum < burnSpeedStrs.length; curBurnSpeedNum++)
					{
						if (burnSpeedStrs[curBurnSpeedNum] instanceof String)
							returnBurnSpeeds[curBurnSpeedNum + 1] = Double.parseDouble((String)burnSpeedStrs[curBurnSpeedNum]);
					}
				}
			}
		}
		return returnBurnSpeeds;
	}
	
	public boolean acquireExclusiveAccess() throws IOException
	{
		boolean reserved = writer.reserveDevice(this);
		// The count rises only when the writer reports success.
		if (reserved)
			deviceReserved++;
		return reserved;
	}

	public boolean isAccessExclusive() {
		return deviceReserved > 0;
		
	}

	/**
	 * The request is skipped when already reserved; mediaReserved itself changes only when a later
	 * status reaches setStatus.
	 */
	public void askForMediaReservation() throws IOException {
		if (!mediaReserved)
		{
			writer.reserveMedia(this);
		}

	}

	public boolean isMediaReserved() {
		return mediaReserved;
	}

	public void releaseMediaReservation() throws IOException {
		writer.releaseMedia(this);

	}

	public void releaseExclusiveAccess() throws IOException
	{
		// If the writer call throws, the counter is left unchanged.
		writer.releaseDevice(this);
		deviceReserved--;
	}

	public boolean canTrayOpen() {
		return canTrayOpen;
	}

	public boolean isTrayOpen() {
		return trayOpen;
	}

	/**
	 * Copies each entry into the property table, replacing values under the same key and keeping
	 * other keys; the status table is not touched.
	 */
	public void updateInfo(Hashtable<String, Object> deviceInfo)
	{
		Iterator <String> keyIterator = deviceInfo.keySet().iterator();
		while (keyIterator.hasNext())
		{
			String curKey = keyIterator.next();
			Object updateValue = deviceInfo.get(curKey);
			props.put(curKey, updateValue);
		}
	}
}
