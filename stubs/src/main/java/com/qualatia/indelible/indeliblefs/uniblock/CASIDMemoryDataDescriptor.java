// Stand-in for the network file-system library's CASIDMemoryDataDescriptor (served by no registry):
// only its process-wide limit on content-hash generator threads is used.
package com.qualatia.indelible.indeliblefs.uniblock;

public class CASIDMemoryDataDescriptor
{
	private static int maxGeneratorThreads = 1;

	/**
	 * At least one thread is always allowed.
	 */
	public static synchronized void setMaxGeneratorThreads(int newMax)
	{
		maxGeneratorThreads = Math.max(1, newMax);
	}

	public static synchronized int getMaxGeneratorThreads()
	{
		return maxGeneratorThreads;
	}
}
