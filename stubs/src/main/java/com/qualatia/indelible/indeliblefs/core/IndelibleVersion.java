// Stand-in for the network file-system library's version stamp (served by no registry): the time of
// a volume version, in milliseconds since the epoch.
package com.qualatia.indelible.indeliblefs.core;

import java.io.Serializable;

public class IndelibleVersion implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final long versionTime;

	public IndelibleVersion(long versionTime)
	{
		this.versionTime = versionTime;
	}

	public long getVersionTime()
	{
		return versionTime;
	}
}
