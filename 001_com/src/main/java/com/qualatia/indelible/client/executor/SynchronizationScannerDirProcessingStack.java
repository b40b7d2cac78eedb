/*
 * Keeps per-level SynchronizationScannerDirProcessingInfo objects as a stack over an ArrayList,
 * with the top at the end of the list, and can deep-copy itself for a restart snapshot.
 */
package com.qualatia.indelible.client.executor;

import java.util.ArrayList;
import java.util.Iterator;

public class SynchronizationScannerDirProcessingStack implements Cloneable
{
	private ArrayList<SynchronizationScannerDirProcessingInfo>dirProcessingInfoStack;
	public SynchronizationScannerDirProcessingStack()
	{
		dirProcessingInfoStack = new ArrayList<SynchronizationScannerDirProcessingInfo>();
	}
	
	public void pushDirProcessingInfo(SynchronizationScannerDirProcessingInfo newInfo)
	{
		
		dirProcessingInfoStack.add(newInfo);
	}
	
	/**
	 * Removes the most recently pushed entry; on an empty stack ArrayList.remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public void popDirProcessingInfo()
	{
		dirProcessingInfoStack.remove(dirProcessingInfoStack.size() - 1);
	}
	
	/**
	 * Indexes from the bottom, so level 0 is the first info pushed, not the top.
	 */
	public SynchronizationScannerDirProcessingInfo getInfoForLevel(int levelNum)
	{
		return dirProcessingInfoStack.get(levelNum);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		SynchronizationScannerDirProcessingStack returnObject = (SynchronizationScannerDirProcessingStack)super.clone();
		returnObject.dirProcessingInfoStack = new ArrayList<SynchronizationScannerDirProcessingInfo>(dirProcessingInfoStack.size());
		Iterator<SynchronizationScannerDirProcessingInfo>iterator = dirProcessingInfoStack.iterator();
		while(iterator.hasNext())
			returnObject.dirProcessingInfoStack.add((SynchronizationScannerDirProcessingInfo)iterator.next().clone());
		return returnObject;
	}
}
