/*
 * Saves and restores incremental backup records for Linux as XML. appendToElement writes an
 * optional volume element with name and device, an optional directory element with the absolute
 * path, the level, and the last backup time in milliseconds. readFromElement reverses this. It
 * finds the volume among those the volume manager currently reports and the folder through
 * SystemInfo, and returns null if neither resolves.
 */
package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.IncrementalBackupInfo;
import com.qualatia.indelible.client.IncrementalBackupInfoManager;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Incremental backup records of Linux volumes and folders. A volume is found again by its device,
 * or else by its name; a folder by its path.
 */
public class LinuxIncrementalBackupInfoManager extends IncrementalBackupInfoManager
{
	public LinuxIncrementalBackupInfoManager(Properties initProperties) throws FileNotFoundException, SAXException, IOException
	{
		super(initProperties);
	}

	@Override
	protected void appendToElement(Document parentDoc, Element appendTo, IncrementalBackupInfo info)
	{
		Volume volume = info.getVolume();
		ClientFile directory = info.getDirectory();
		if (volume != null)
		{
			Element volumeElem = parentDoc.createElement("volume");
			appendTo.appendChild(volumeElem);
			XMLUtils.appendSingleValElement(parentDoc, volumeElem, "volumeName", volume.getVolumeName());
			XMLUtils.appendSingleValElement(parentDoc, volumeElem, "deviceName", volume.getDeviceName());
		}
		if (directory != null)
		{
			Element directoryElem = parentDoc.createElement("directory");
			appendTo.appendChild(directoryElem);
			XMLUtils.appendSingleValElement(parentDoc, directoryElem, "directoryPath", directory.getAbsolutePath());
		}
		XMLUtils.appendSingleValElement(parentDoc, appendTo, "level", Integer.toString(info.getLevel()));
		// Stored as milliseconds since the epoch so that readFromElement can rebuild the Date
		// exactly.
		XMLUtils.appendSingleValElement(parentDoc, appendTo, "lastBackupTime", Long.toString(info.getLastBackupTime().getTime()));
	}

	@Override
	protected IncrementalBackupInfo readFromElement(Element element)
	{
		Element volumeElement = XMLUtils.getElementByName(element, "volume");
		Element directoryElement = XMLUtils.getElementByName(element, "directory");
		// Both values are read before any target is matched and are shared by whichever record is
		// built.
		int level = Integer.parseInt(XMLUtils.getNodeValue(element, "level"));
		Date lastBackupDate = new Date(Long.parseLong(XMLUtils.getNodeValue(element, "lastBackupTime")));
		IncrementalBackupInfo returnInfo = null;
		if (volumeElement != null)
		{
			String volumeName = XMLUtils.getNodeValue(volumeElement, "volumeName");
			String deviceName = XMLUtils.getNodeValue(volumeElement, "deviceName");
			// A device match wins and ends the search; otherwise the first name match is kept, but
			// a later device match replaces it. Example: with volumes A (Data, sdb1) and B (Other,
			// sdc1) and a record of Data/sdc1, A matches by name, then B matches by device and is
			// returned.
			for (Volume curVolume:SystemInfo.getSystemInfo().getVolumeManager().getVolumes())
			{
				if (curVolume.getDeviceName() != null && curVolume.getDeviceName().equals(deviceName))
				{
					returnInfo = new IncrementalBackupInfo(curVolume, level, lastBackupDate);
					break;
				}
				if (returnInfo == null && curVolume.getVolumeName() != null && curVolume.getVolumeName().equals(volumeName))
					returnInfo = new IncrementalBackupInfo(curVolume, level, lastBackupDate);
			}
		}
		// A directory that resolves replaces any volume match. A null lookup leaves the volume
		// result, and so does an IOException, which is also logged.
		if (directoryElement != null)
		{
			String pathName = XMLUtils.getNodeValue(directoryElement, "directoryPath");
			try
			{
				ClientFile directory = SystemInfo.getSystemInfo().getClientFileForPath(pathName);
				if (directory != null)
					returnInfo = new IncrementalBackupInfo(directory, level, lastBackupDate);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException looking up directory {0}", new Serializable[]{pathName}), e);
			}
		}
		return returnInfo;
	}
}
