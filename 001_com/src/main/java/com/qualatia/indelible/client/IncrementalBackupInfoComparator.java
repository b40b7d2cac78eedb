package com.qualatia.indelible.client;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the infos of one volume or directory by level only, so a set holds one info per level.
 */
public class IncrementalBackupInfoComparator implements Comparator<IncrementalBackupInfo>, Serializable
{
	private static final long serialVersionUID = -3526193857214590072L;

	@Override
	public int compare(IncrementalBackupInfo info1, IncrementalBackupInfo info2)
	{
		return Integer.compare(info1.getLevel(), info2.getLevel());
	}
}
