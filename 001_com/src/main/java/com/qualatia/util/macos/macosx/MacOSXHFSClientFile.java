package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitMask;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.macos.macosx.nativeifs.AttrListFlags;
import com.qualatia.util.macos.macosx.nativeifs.AttrListUtils;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXCommonAttr;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXNativeFileRoutines;

import java.io.IOException;
import java.nio.file.Files;

/**
 * A file on an HFS volume. Its metadata is read with getattrlist and written with setattrlist,
 * neither following a final symbolic link.
 */
public class MacOSXHFSClientFile extends MacOSXClientFile
{
	private static final long serialVersionUID = 3390412768005135561L;
	private static final int kAttrBufSize = 512;
	private static final MacOSXNativeFileRoutines nativeRoutines = new MacOSXNativeFileRoutines();

	public MacOSXHFSClientFile(MacOSXHFSVolume volume, String basePath, String filePath, boolean isMountPoint)
	{
		super(volume, basePath, filePath, isMountPoint);
	}

	public MacOSXHFSClientFile(MacOSXHFSVolume volume, MacOSXHFSClientFile parent, String name, boolean isMountPoint)
	{
		super(volume, parent, name, isMountPoint);
	}

	@Override
	public MacOSXHFSFileMetaData getMetaData() throws IOException
	{
		byte [] attrBuf = new byte[kAttrBufSize];
		nativeRoutines.getattrlist(getAbsolutePath(), attrBuf, MacOSXHFSFileMetaData.hfsRetrieveFlags, MacOSXNativeFileRoutines.FSOPT_NOFOLLOW);
		MacOSXHFSFileMetaData md = new MacOSXHFSFileMetaData();
		md.setFromAttrListBuf(attrBuf, 0, MacOSXHFSFileMetaData.hfsRetrieveFlags);
		if (md.getFileType() == ClientFileMetaData.kTypeSymbolicLink)
			md.setSymlinkTarget(Files.readSymbolicLink(toPath()).toString());
		return md;
	}

	/**
	 * Writes what differs between newMetaData and the file's current metadata. Owner and group
	 * are set only when running as root.
	 */
	@Override
	public void setMetaData(ClientFileMetaData newMetaData) throws IOException
	{
		if (!(newMetaData instanceof MacOSXFileMetaData))
			throw new IOException("Cannot set " + newMetaData.getClass().getName() + " on " + getAbsolutePath());
		MacOSXHFSFileMetaData setMD = getMetaData();
		setMD.setFromMetaData((MacOSXFileMetaData)newMetaData);
		byte [] setBuf = new byte[MacOSXHFSFileMetaData.kSetCommonLen];
		BitMask<MacOSXCommonAttr> setAttrs = setMD.getHFSCommonData(setBuf, "root".equals(System.getProperty("user.name")),
				MacOSXHFSFileMetaData.kRetrieveCommonDataFlags);
		if (setAttrs.getMask() == 0)
			return;
		// The set buffer has no length word, so its length is the offset past the last attribute less 4
		int setLen = AttrListUtils.calculateOffsetOfCommonAttr(null, new AttrListFlags(setAttrs, null, null, null, null)) - 4;
		nativeRoutines.setattrlist(getAbsolutePath(), setBuf, setLen, setAttrs, MacOSXNativeFileRoutines.FSOPT_NOFOLLOW);
	}
}
