package com.qualatia.util.macos.macosx;

import java.io.Serializable;

/**
 * A detached, serializable copy of a file's metadata from which a metadata object can be rebuilt
 * (see MacOSXHFSFileMetaDataProperties.getMetaData).
 */
public class MacOSXFileMetaDataProperties implements Serializable
{
	private static final long serialVersionUID = 2201645379020483153L;
	private final MacOSXFileMetaData values;

	public MacOSXFileMetaDataProperties(MacOSXFileMetaData md)
	{
		values = md.clone();
	}

	protected void fillInMetaData(MacOSXFileMetaData fillInMD)
	{
		fillInMD.copyFrom(values);
	}
}
