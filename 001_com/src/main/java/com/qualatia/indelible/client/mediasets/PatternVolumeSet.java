/*
 * Names volumes as prefix, five-digit zero-padded number and suffix, starting at 1. advanceMedia
 * never runs out: it files the current volume as used, counts up, makes the next name with a fresh
 * ID, and saves the whole set through the media-set storage when one is available. getVolumeNumber
 * reverses the naming so that compareTo can order volumes by number.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.client.objectstorage.MediaSetStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class PatternVolumeSet extends VolumeSet
{
	private static final long serialVersionUID = 3618142246999045173L;
	protected String preString;
	protected String postString;
	protected int currentVolumeNum;
	 
	public PatternVolumeSet(String inPreString, String inPostString)
	{
		preString = inPreString;
		// Null prefix or suffix become empty strings, so name building and the startsWith/endsWith
		// checks never see null.
		if (preString == null)
			preString = "";
		postString = inPostString;
		if (postString == null)
			postString = "";
		currentVolumeNum = 1;
		// Volume 1 is made current during construction, which calls setNewOID, so the static ID
		// factory must already be set.
		setCurMediaInfo(makeCurrentVolumeInfo());
	}
	
	public MediaInfo advanceMedia()
		throws MediaSetExhaustedException
	{
		// The current volume must be recorded as used before the number changes, since
		// setCurMediaInfo replaces it.
		addUsedMedia(getCurrentMedia());		
		currentVolumeNum ++;
		setCurMediaInfo(makeCurrentVolumeInfo());
		MediaSetStorage mss;
		// Storage errors are only logged: the advance has already happened in memory, and the new
		// current media is returned regardless.
		try 
		{
			mss = ObjectStorage.getMediaSetStorage();
			if (mss != null)
				mss.updateMediaSet(this);
		} catch (RemoteException e1) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught remote exception updating media info during advanceMedia"), e1);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught IOException updating media info during advanceMedia"), e);
		}

		return getCurrentMedia();
	}
	
	public String getPreString(){
		return preString;
	}
	
	public String getPostString(){
		return postString;
	}
	
	public boolean hasMultipleEntries()
	{
		return true;
	}

	protected VolumeInfo makeCurrentVolumeInfo()
	{
		// Pads by keeping the last five characters: 7 gives "00007". From 100000 up, leading
		// digits are cut off, so 123456 gives "23456".
		String newVolumeNumString = "00000"+currentVolumeNum;
		newVolumeNumString = newVolumeNumString.substring(newVolumeNumString.length() - 5);
		String newVolumeName = preString+newVolumeNumString+postString;
		VolumeInfo returnInfo = new VolumeInfo(newVolumeName);
		setNewOID(returnInfo);
		return returnInfo;
	}
	
	public int getVolumeNumber(String volumeName)
	{
		if (volumeName.startsWith(preString) && volumeName.endsWith(postString))
		{
			// Strips the prefix, then the suffix; with prefix "V" and suffix ".bk", "V00012.bk"
			// yields "00012" and so 12.
			String volumeNumberString = volumeName.substring(preString.length());
			volumeNumberString = volumeNumberString.substring(0, volumeNumberString.length() - postString.length());
			return Integer.parseInt(volumeNumberString);
		}
		return -1;
	}
	
	public int compareTo(MediaInfo m1, MediaInfo m2)
	{
		int m1VolNum = getVolumeNumber(m1.getMediaName());
		int m2VolNum = getVolumeNumber(m2.getMediaName());
		// Subtraction gives the order; a name not matching the pattern yields -1 and sorts before
		// volume 1.
		return m1VolNum - m2VolNum;
	}
}
