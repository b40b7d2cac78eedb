/*
 * Holds the scan state for one directory level of a two-tree synchronization. It keeps the primary
 * and secondary entry arrays, and the entries split into common, primary-only and secondary-only
 * lists. It also keeps an int state and each side's last modification time. Instances are pushed
 * onto SynchronizationScannerDirProcessingStack, and clone gives a restart snapshot its own copies
 * of the three lists.
 */
package com.qualatia.indelible.client.executor;

import java.util.ArrayList;

public class SynchronizationScannerDirProcessingInfo implements Cloneable 
{
	private String [] primary;
	private String [] secondary;
	private ArrayList <String> common;
	private ArrayList <String> primaryOnly;
	private ArrayList <String> secondaryOnly;
	/**
	 * Starts at 0 until setCurState is called; this class defines no values for it.
	 */
	private int curState;
	private long primaryLastModTime;
	private long secondaryLastModTime;
	
	public SynchronizationScannerDirProcessingInfo()
	{
		
	}
	
	public int getCurState() {
		return curState;
	}
	public void setCurState(int curState) {
		this.curState = curState;
	}
	public ArrayList<String> getCommon() {
		return common;
	}
	public void setCommon(ArrayList<String> common) {
		this.common = common;
	}
	public String[] getPrimary() {
		return primary;
	}
	public void setPrimary(String[] primary) {
		this.primary = primary;
	}
	public ArrayList<String> getPrimaryOnly() {
		return primaryOnly;
	}
	public void setPrimaryOnly(ArrayList<String> primaryOnly) {
		this.primaryOnly = primaryOnly;
	}
	public String[] getSecondary() {
		return secondary;
	}
	public void setSecondary(String[] secondary) {
		this.secondary = secondary;
	}
	public ArrayList<String> getSecondaryOnly() {
		return secondaryOnly;
	}
	public void setSecondaryOnly(ArrayList<String> secondaryOnly) {
		this.secondaryOnly = secondaryOnly;
	}
	public long getPrimaryLastModTime() {
		return primaryLastModTime;
	}
	public void setPrimaryLastModTime(long primaryLastModTime) {
		this.primaryLastModTime = primaryLastModTime;
	}
	public long getSecondaryLastModTime() {
		return secondaryLastModTime;
	}
	public void setSecondaryLastModTime(long secondaryLastModTime) {
		this.secondaryLastModTime = secondaryLastModTime;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		SynchronizationScannerDirProcessingInfo returnObject = (SynchronizationScannerDirProcessingInfo)super.clone();
		returnObject.common = (ArrayList<String>) common.clone();
		returnObject.primaryOnly = (ArrayList<String>) primaryOnly.clone();
		returnObject.secondaryOnly = (ArrayList<String>) secondaryOnly.clone();
		return returnObject;
	}
}
