/*
 * Acts as a single burner backed by a directory. createRecordableVolume returns a FolderBurnVolume
 * that only records disc-relative paths and a block-rounded size. burnVolume checks that size
 * against mediaSize, then copies the entries in order into a new subfolder, checking the pauser
 * and reporting progress after each entry. Tray, exclusive-access and reservation state are plain
 * flags on the device, and listeners are only kept in a list that close() empties.
 */
package com.qualatia.util.discburning.standin;

// Stand-in for the disc burner device: one burner whose "disc" is a folder. Each burn writes the volume
// into a new folder named after it under the directory in the system property (or client preference)
// com.qualatia.util.discburning.standin.dir; a blank disc of standin.mediaSize bytes (default 700 MB)
// is always loaded, and ejecting "inserts" the next one.

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceEventListener;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnProgressIndicator;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.BurnVolume;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.MediaState;
import com.qualatia.util.discburning.MediaStatus;
import com.qualatia.util.discburning.MediaType;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FolderDiscBurning implements DiscBurning
{
	public static final String kDirProperty = "com.qualatia.util.discburning.standin.dir";
	public static final String kMediaSizeProperty = "com.qualatia.util.discburning.standin.mediaSize";

	private final FolderBurnDevice device;
	private final ArrayList<BurnDeviceEventListener> listeners = new ArrayList<BurnDeviceEventListener>();

	/**
	 * dirPreference is the preference value used when the system property is not set.
	 */
	public FolderDiscBurning(String dirPreference, String mediaSizePreference)
	{
		// A set system property wins over the preference. If both are null, the folder is
		// burned-discs under the user's home directory.
		String dir = System.getProperty(kDirProperty, dirPreference);
		if (dir == null)
			dir = new File(System.getProperty("user.home"), "burned-discs").getPath();
		String size = System.getProperty(kMediaSizeProperty, mediaSizePreference);
		// The default is 700 * 1024 * 1024 = 734003200 bytes. A size string that is not a number
		// throws NumberFormatException from Long.parseLong.
		device = new FolderBurnDevice(new File(dir), size == null ? 700L * 1024 * 1024 : Long.parseLong(size));
	}

	public File getDiscsDir()
	{
		return device.discsDir;
	}

	public BurnDevice[] getBurningDevices()
	{
		return new BurnDevice[]{device};
	}

	public BurnDevice getBurnDeviceForID(BurnDeviceID deviceID)
	{
		// There is one device, whose ID is "folder:" plus the absolute path of the folder.
		return device.getID().equals(deviceID) ? device : null;
	}

	public void addBurnDeviceEventListener(BurnDeviceEventListener addListener)
	{
		listeners.add(addListener);
	}

	public void removeBurnDeviceEventListener(BurnDeviceEventListener removeListener)
	{
		listeners.remove(removeListener);
	}

	public BurnVolume createRecordableVolume(String volumeName, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		return new FolderBurnVolume(volumeName);
	}

	public void burnVolume(BurnDevice burnDevice, BurnVolume volumeToBurn, BurnSetupProperties burnProperties,
			BurnProgressIndicator burnProgress, PauserControlleeIF pauser) throws BurnFailedException, AbortedException
	{
		// These casts throw ClassCastException for a volume or device that came from another
		// DiscBurning.
		FolderBurnVolume volume = (FolderBurnVolume)volumeToBurn;
		FolderBurnDevice folderDevice = (FolderBurnDevice)burnDevice;
		if (volume.getSpaceUsed() > folderDevice.mediaSize)
			throw new BurnFailedException("Volume " + volume.name + " does not fit on the media");
		File discDir = new File(folderDevice.discsDir, volume.name);
		// A name already used gets a number: if "Backup" exists, "Backup 2" is tried, then "Backup
		// 3", and so on.
		for (int copyNum = 2; discDir.exists(); copyNum++)
			discDir = new File(folderDevice.discsDir, volume.name + " " + copyNum);
		try
		{
			int done = 0;
			for (Map.Entry<String, File> curEntry : volume.entries.entrySet())
			{
				// Checked before each entry, so an abort leaves the entries copied so far in
				// discDir.
				if (pauser != null)
					pauser.checkPauseAndAbort();
				File dest = new File(discDir, curEntry.getKey());
				if (curEntry.getValue() == null)
					Files.createDirectories(dest.toPath());
				else
				{
					// The parent is created here too, since a file can be recorded without any
					// createDirectory call for its folder.
					Files.createDirectories(dest.getParentFile().toPath());
					Files.copy(curEntry.getValue().toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (burnProgress != null)
					burnProgress.updateBurnProgress(100.0f * ++done / volume.entries.size());
			}
		}
		catch (IOException e)
		{
			// A partly written discDir stays on disk.
			throw new BurnFailedException("Could not burn " + volume.name + " to " + discDir, e);
		}
		Logger.getLogger(FolderDiscBurning.class).info("Burned volume " + volume.name + " to " + discDir);
	}

	public void close() throws IOException
	{
		listeners.clear();
	}

	static class FolderBurnDevice extends BurnDevice
	{
		final File discsDir;
		final long mediaSize;
		private boolean exclusive, reserved, trayOpen;

		FolderBurnDevice(File discsDir, long mediaSize)
		{
			super("Folder burner (" + discsDir + ")", new BurnDeviceID("folder:" + discsDir.getAbsolutePath()), null);
			this.discsDir = discsDir;
			this.mediaSize = mediaSize;
		}

		public BurnState getBurnState()
		{
			// Whenever media is present it counts as blank, whatever past burns wrote.
			return getMediaState() == MediaState.kPresentState ? BurnState.kBlankMediaMounted : BurnState.kEmptyState;
		}

		public MediaState getMediaState()
		{
			// Creating the folder here means media counts as present whenever the folder can be
			// made and the tray is closed.
			discsDir.mkdirs();
			return discsDir.isDirectory() && !trayOpen ? MediaState.kPresentState : MediaState.kEmptyState;
		}

		public MediaStatus getMediaStatus()
		{
			return getMediaState() == MediaState.kPresentState ? new MediaStatus(true, false, false, true, false, false) : MediaStatus.kNoMediaStatus;
		}

		public MediaType getMediaType()
		{
			if (getMediaState() != MediaState.kPresentState)
				return MediaType.kMediaTypeNone;
			// The threshold is 900 * 1024 * 1024 = 943718400 bytes. The 700 MB default is CD-R; a
			// 4.7 GB size is DVD-R.
			return mediaSize <= 900L * 1024 * 1024 ? MediaType.kMediaTypeCDR : MediaType.kMediaTypeDVDR;
		}

		public MediaType[] getSupportedMedia()
		{
			return new MediaType[]{MediaType.kMediaTypeCDR, MediaType.kMediaTypeDVDR};
		}

		public long getAvailableSpace()
		{
			// The full mediaSize is reported every time; burns never reduce it.
			return getMediaState() == MediaState.kPresentState ? mediaSize : 0;
		}

		public double[] getAvailableSpeeds()
		{
			// KB/sec: 1x for CD is 176.4, for DVD 1385
			double oneX = getMediaType().isCDMedia() ? 176.4 : 1385.0;
			// 1x, 4x and 8x; for CD that is 176.4, 705.6 and 1411.2.
			return new double[]{oneX, oneX * 4, oneX * 8};
		}

		public boolean canTrayOpen()
		{
			return true;
		}

		public boolean isTrayOpen()
		{
			return trayOpen;
		}

		public void openTray()
		{
			trayOpen = true;
		}

		public void closeTray()
		{
			trayOpen = false;
		}

		public void ejectMedia()
		{
			// The next blank disc is in as soon as the tray closes again
			trayOpen = false;
		}

		public boolean acquireExclusiveAccess()
		{
			// Always granted; no earlier holder is checked.
			exclusive = true;
			return true;
		}

		public void releaseExclusiveAccess()
		{
			exclusive = false;
		}

		public boolean isAccessExclusive()
		{
			return exclusive;
		}

		public void askForMediaReservation()
		{
			reserved = true;
		}

		public void releaseMediaReservation()
		{
			reserved = false;
		}

		public boolean isMediaReserved()
		{
			return reserved;
		}
	}

	/**
	 * Records disc-relative paths: null for a directory, else the file whose contents go there.
	 */
	static class FolderBurnVolume implements BurnVolume
	{
		final String name;
		/**
		 * Insertion order is the order burnVolume copies in. A key used twice keeps its first
		 * position.
		 */
		final LinkedHashMap<String, File> entries = new LinkedHashMap<String, File>();
		/**
		 * Counted in whole 2048-byte blocks.
		 */
		private long spaceUsed;

		FolderBurnVolume(String name)
		{
			this.name = name;
		}

		private static String relative(FilePath path)
		{
			String pathStr = path.getPath();
			// Leading slashes are stripped: "/a/b" becomes "a/b" and "/" becomes "".
			while (pathStr.startsWith("/"))
				pathStr = pathStr.substring(1);
			return pathStr;
		}

		public void createDirectory(FilePath directoryPath, ClientFileMetaData md) throws IOException
		{
			// Each new directory counts one 2048-byte block. Adding the same path again adds
			// nothing.
			if (entries.put(relative(directoryPath), null) == null)
				spaceUsed += 2048;
		}

		public void createFile(FilePath parentDir, ClientFile sourceFile) throws IOException
		{
			String parent = relative(parentDir);
			// An empty parent means the root, so the path is just the file name.
			String path = parent.isEmpty() ? sourceFile.getName() : parent + "/" + sourceFile.getName();
			File previous = entries.put(path, sourceFile);
			if (previous != null)
				spaceUsed -= (previous.length() + 2047) / 2048 * 2048;
			spaceUsed += (sourceFile.length() + 2047) / 2048 * 2048;
		}

		public void createFile(FilePath parentDir, ClientFile sourceFile, ClientFileMetaData md) throws IOException
		{
			// The metadata is ignored.
			createFile(parentDir, sourceFile);
		}

		public long getSpaceUsed()
		{
			return spaceUsed;
		}

		public int getNumberOfFilesAndDirectories()
		{
			return entries.size();
		}

		public void close() throws IOException
		{
		}
	}
}
