/*
 * Saves and reloads incremental backup records for Mac OS X as XML, filling in the element format
 * that IncrementalBackupInfoManager uses. appendToElement writes an optional volume block, an
 * optional directory path, the level and the last backup time. readFromElement reverses this: it
 * matches the saved volume against the volumes now known to SystemInfo, and the saved path against
 * the file system, to rebuild an IncrementalBackupInfo.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.IncrementalBackupInfo;
import com.qualatia.indelible.client.IncrementalBackupInfoManager;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXHFSVolume;
import com.qualatia.util.macos.macosx.MacOSXVolume;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MacOSXIncrementalBackupInfoManager extends IncrementalBackupInfoManager
{

	public MacOSXIncrementalBackupInfoManager(Properties initProperties)
			throws FileNotFoundException, SAXException, IOException
	{
		super(initProperties);
	}

	@Override
	protected void appendToElement(Document parentDoc, Element appendTo,
			IncrementalBackupInfo info)
	{
		// Both casts assume the record was built from Mac OS X volume and file objects; either one
		// may be null, and each block is written only when present.
		MacOSXVolume myVolume = (MacOSXVolume) info.getVolume();
		MacOSXClientFile myDirectory = (MacOSXClientFile) info.getDirectory();
		if (myVolume != null)
		{
			Element volumeElem = parentDoc.createElement("volume");
			appendTo.appendChild(volumeElem);

			XMLUtils.appendSingleValElement(parentDoc, volumeElem, "volumeName", myVolume.getVolumeName());
			XMLUtils.appendSingleValElement(parentDoc, volumeElem, "deviceName",
					myVolume.getDeviceName());
			// volumeFSID is written only for HFS volumes, and readFromElement uses its presence to
			// choose FSID matching over name matching.
			if (myVolume instanceof MacOSXHFSVolume)
				XMLUtils.appendSingleValElement(parentDoc, volumeElem, "volumeFSID", Long
						.toString(((MacOSXHFSVolume) myVolume).getFSID()));
		}
		if (myDirectory != null)
		{
			Element directoryElem = parentDoc.createElement("directory");
			appendTo.appendChild(directoryElem);
			XMLUtils.appendSingleValElement(parentDoc, directoryElem, "directoryPath", myDirectory.getAbsolutePath());
		}

		XMLUtils.appendSingleValElement(parentDoc, appendTo, "level", Integer.toString(info.getLevel()));
		XMLUtils.appendSingleValElement(parentDoc, appendTo, "lastBackupTime",
				Long.toString(info.getLastBackupTime().getTime()));
	}

	@Override
	protected IncrementalBackupInfo readFromElement(Element element)
	{
		Element volumeElement = XMLUtils.getElementByName(element, "volume");
		Element directoryElement = XMLUtils.getElementByName(element, "directory");
		IncrementalBackupInfo returnInfo = null;
		
		String levelString = XMLUtils.getNodeValue(element, "level");
		String lastBackupString = XMLUtils.getNodeValue(element, "lastBackupTime");
		
		// Both values are parsed before any matching, so a record missing level or lastBackupTime
		// throws NumberFormatException here.
		int level = Integer.parseInt(levelString);
		long lastBackupTime = Long.parseLong(lastBackupString);
		
		Date lastBackupDate = new Date(lastBackupTime);
		
		
		if (volumeElement != null)
		{
			String volumeName = XMLUtils.getNodeValue(volumeElement, "volumeName");
			String deviceName = XMLUtils.getNodeValue(volumeElement, "deviceName");
			String volumeFSIDString = XMLUtils.getNodeValue(volumeElement, "volumeFSID");

			long volumeFSID = 0;
			boolean isHFS = false;
			if (volumeFSIDString != null)
			{
				volumeFSID = Long.parseLong(volumeFSIDString);
				isHFS = true;
			}
			Volume [] volumes = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();
			
			for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
			{
				MacOSXVolume curVolume = (MacOSXVolume) volumes[curVolumeNum];
				if (isHFS)
				{
					// HFS volumes are matched only by FSID, and the first volume with an equal
					// FSID ends the search.
					if (curVolume instanceof MacOSXHFSVolume && ((MacOSXHFSVolume) curVolume).getFSID() == volumeFSID)
					{
						returnInfo = new IncrementalBackupInfo(curVolume, level, lastBackupDate);
						break;
					}
				}
				else
				{
					// Looks like we got a UFS or other filesystem.  Try volumeName first, then deviceName
					// If either match, we consider it a match
					if (curVolume.getVolumeName() != null && curVolume.getVolumeName().equals(volumeName))
					{
						returnInfo = new IncrementalBackupInfo(curVolume, level, lastBackupDate);
						// A volume that matches both name and device ends the search with that
						// volume.
						if (curVolume.getDeviceName() != null && curVolume.getDeviceName().equals(deviceName))
							break;
					}
					
					// A device match replaces an earlier name-only match. For example, if volume A
					// has the saved name on disk2, volume B has another name on disk3, and the
					// saved device is disk3, then A is taken first and B replaces it.
					if (curVolume.getDeviceName() != null && curVolume.getDeviceName().equals(deviceName))
						returnInfo = new IncrementalBackupInfo(curVolume, level, lastBackupDate);
				}
			}
		}
		// A directory found here replaces any volume match made above.
		if (directoryElement != null)
		{
			String pathName = XMLUtils.getNodeValue(directoryElement, "directoryPath");
			ClientFile curDirectory = null;
			try
			{
				curDirectory = SystemInfo.getSystemInfo().getClientFileForPath(pathName);
				if (curDirectory != null)
				{
					returnInfo = new IncrementalBackupInfo(curDirectory, level, lastBackupDate);
				}
			}
			catch (IOException e)
			{
				// On lookup failure the error is logged and the result stays whatever the volume
				// matching produced, possibly null.
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException looking up directory {0}", new Serializable [] {pathName}), e);
			}			
		}
		
		return returnInfo;
	}
}
