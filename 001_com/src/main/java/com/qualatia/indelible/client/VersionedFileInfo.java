package com.qualatia.indelible.client;

import com.qualatia.util.ClientFile;

/**
 * type holds kFileType, kDirectoryType or kSymlinkType. setType does not check the value.
 */
public class VersionedFileInfo
{
	public static final int kSymlinkType = 2;
	public static final int kDirectoryType = 1;
	public static final int kFileType = 0;

	public String name;
	public long modifiedTime;
	private int type;     // kFileType = 0, kDirectoryType = 1, symlink = 2
	public ClientFile actualFile;
	
	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	
	
}
