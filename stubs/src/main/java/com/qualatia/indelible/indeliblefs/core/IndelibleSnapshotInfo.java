// Stand-in for the network file-system library's IndelibleSnapshotInfo (served by no registry): the
// description of one snapshot (version) of a network volume.
package com.qualatia.indelible.indeliblefs.core;

import java.io.Serializable;

public class IndelibleSnapshotInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final IndelibleVersion version;

	public IndelibleSnapshotInfo(IndelibleVersion version)
	{
		this.version = version;
	}

	public IndelibleVersion getVersion()
	{
		return version;
	}
}
