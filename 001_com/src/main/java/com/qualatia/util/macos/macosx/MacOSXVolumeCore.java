package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitMask;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXCommonAttr;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXNativeFileRoutines;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * What the system says about a mounted volume right now: its statfs and its name. online turns
 * false once the volume manager sees it unmounted.
 */
public class MacOSXVolumeCore
{
	public static final int MNT_RDONLY = 0x00000001;
	public static final int MNT_LOCAL = 0x00001000;
	public static final int MNT_ROOTFS = 0x00004000;
	public static final int MNT_REMOVABLE = 0x00000200;
	public static final int MNT_DONTBROWSE = 0x00100000;

	public volatile boolean online = true;
	public StatFS volumeInfo;
	public String volumeName;

	/**
	 * The fields of a 64-bit inode struct statfs that are used.
	 */
	public static class StatFS
	{
		private final byte [] statFSBuf;

		public StatFS(byte [] statFSBuf)
		{
			this.statFSBuf = statFSBuf;
		}

		private String getString(int offset, int maxLen)
		{
			int len = 0;
			while (len < maxLen && statFSBuf[offset + len] != 0)
				len++;
			return new String(statFSBuf, offset, len, StandardCharsets.UTF_8);
		}

		/**
		 * The first word of f_fsid, which local file systems set to their dev_t.
		 */
		public int get_f_fsid()
		{
			return BitTwiddle.nativeByteArrayToInt(statFSBuf, 48);
		}

		public int get_f_flags()
		{
			return BitTwiddle.nativeByteArrayToInt(statFSBuf, 64);
		}

		public String get_f_fstypename()
		{
			return getString(72, 16);
		}

		public String get_f_mntonname()
		{
			return getString(88, 1024);
		}

		public String get_f_mntfromname()
		{
			return getString(1112, 1024);
		}
	}

	/**
	 * The volume name is the name getattrlist gives the root directory; the last part of the
	 * mount point if that fails.
	 */
	public MacOSXVolumeCore(StatFS volumeInfo, MacOSXNativeFileRoutines nativeRoutines)
	{
		this.volumeInfo = volumeInfo;
		String mountPoint = volumeInfo.get_f_mntonname();
		volumeName = new File(mountPoint).getName();
		byte [] nameBuf = new byte[1024];
		try
		{
			nativeRoutines.getattrlist(mountPoint, nameBuf, new BitMask<MacOSXCommonAttr>(MacOSXCommonAttr.ATTR_CMN_NAME),
					null, null, null, null, 0);
			// An attrreference at offset 4: the data offset from itself, then the length with the NUL
			int nameOffset = 4 + BitTwiddle.nativeByteArrayToInt(nameBuf, 4);
			int nameLength = BitTwiddle.nativeByteArrayToInt(nameBuf, 8) - 1;
			if (nameLength > 0 && nameOffset + nameLength <= nameBuf.length)
				volumeName = new String(nameBuf, nameOffset, nameLength, StandardCharsets.UTF_8);
		}
		catch (OSXUnixErrorException e)
		{
			// Keep the mount point's name
		}
	}
}
