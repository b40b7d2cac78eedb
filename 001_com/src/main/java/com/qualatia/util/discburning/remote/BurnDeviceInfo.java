/*
 * Serializable snapshot of a BurnDevice's state, read once through its getters in the constructor.
 * The fields are package-private so code in this package can read them directly.
 */
package com.qualatia.util.discburning.remote;

import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The state of a burn device at one moment, as sent from RemoteDiscBurning to its proxy.
 */
public class BurnDeviceInfo implements Serializable
{
	private static final long serialVersionUID = 7791524718937436615L;

	final BurnDeviceID id;
	final String name;
	final BurnState burnState;
	final MediaState mediaState;
	final MediaStatus mediaStatus;
	final MediaType mediaType;
	final MediaType[] supportedMedia;
	final long availableSpace;
	final double[] availableSpeeds;
	final boolean canTrayOpen, trayOpen, accessExclusive, mediaReserved;

	/**
	 * Each getter is called once. The values do not change later, even if the device's state does.
	 */
	public BurnDeviceInfo(BurnDevice device)
	{
		id = device.getID();
		name = device.getName();
		burnState = device.getBurnState();
		mediaState = device.getMediaState();
		mediaStatus = device.getMediaStatus();
		mediaType = device.getMediaType();
		supportedMedia = device.getSupportedMedia();
		availableSpace = device.getAvailableSpace();
		availableSpeeds = device.getAvailableSpeeds();
		canTrayOpen = device.canTrayOpen();
		trayOpen = device.isTrayOpen();
		accessExclusive = device.isAccessExclusive();
		mediaReserved = device.isMediaReserved();
	}

	/**
	 * True when the state a listener sees (tray, media, burn state, space, speeds) differs.
	 */
	boolean statusDiffers(BurnDeviceInfo other)
	{
		// Compares only the state a listener sees. The ID, name, supported media and canTrayOpen
		// are ignored. Speed arrays are compared by content, and mediaStatus uses a null-safe
		// equals. For example, if only availableSpace drops from 700000 to 650000, the result is
		// true.
		return burnState != other.burnState || mediaState != other.mediaState || mediaType != other.mediaType
			|| !Objects.equals(mediaStatus, other.mediaStatus) || availableSpace != other.availableSpace
			|| !Arrays.equals(availableSpeeds, other.availableSpeeds) || trayOpen != other.trayOpen
			|| accessExclusive != other.accessExclusive || mediaReserved != other.mediaReserved;
	}
}
