/*
 * Records where a synchronization scan resumes: the start path held by ScannerRestartInfo, the
 * last directory common to both trees, which tree the start path lies in, an action code and a
 * snapshot of the per-level processing stack. The other methods test the scanner's current
 * directories against these paths.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.ScannerRestartInfo;

public class SynchronizationScannerRestartInfo extends ScannerRestartInfo implements Cloneable
{
	/**
	 * Candidate action codes; neither field is final, so both can be reassigned at run time.
	 */
	public static int kContinueScanning = 3;
	public static int kContinueCopyingTree = 1;
	
	protected boolean isPrimary;
	protected int action;
	protected FilePath lastCommonDir;
	protected SynchronizationScannerDirProcessingStack processingStack;
	
	public SynchronizationScannerRestartInfo(FilePath inPathToStartFrom, FilePath inLastCommonDir,
			boolean inIsPrimary, int inAction, SynchronizationScannerDirProcessingStack inProcessingStack)
	{
		super(inPathToStartFrom);
		this.isPrimary = inIsPrimary;
		this.action = inAction;
		this.lastCommonDir = inLastCommonDir;
		this.processingStack = inProcessingStack;
	}
	
	public int getAction()
	{
		return action;
	}
	
	public boolean isPrimary()
	{
		return isPrimary;
	}
	
	public FilePath getLastCommonDir()
	{
		return lastCommonDir;
	}
	
	/**
	 * Throws InternalError when the last common directory starts with neither current path,
	 * meaning the scan has left the branch that leads to it. Otherwise it returns true only once
	 * one side has reached that directory exactly.
	 */
	public boolean inLastCommonDir(ClientFile primary, ClientFile secondary)
	{
		FilePath curPrimaryPath = FilePath.getFilePath(primary);
		FilePath curSecondaryPath = FilePath.getFilePath(secondary);
		FilePath lastCommonPoint = getLastCommonDir();
		
		if (!lastCommonPoint.startsWith(curPrimaryPath) && !lastCommonPoint.startsWith(curSecondaryPath))
			throw new InternalError("Wound up in the wrong directory - lastCommonDir = '"+lastCommonPoint+"', curDir = '"+curPrimaryPath+"'");
		if (curPrimaryPath.equals(lastCommonPoint) || curSecondaryPath.equals(lastCommonPoint))
			return true;
		return false;
	}
	
	public boolean matchesStartPath(ClientFile checkFile)
	{
		FilePath checkPath = FilePath.getFilePath(checkFile);
		if (checkPath.equals(getPathToStartFrom()))
			return true;
		return false;
	}

	public boolean matchStartPathName(String curName) 
	{
		if (getPathToStartFrom().getName().equals(curName))
			return true;
		return false;
	}
	
	/**
	 * The current directory's component count picks the start-path component: if the directory has
	 * 2 components, this returns the start path's component at index 2, the name to look for at
	 * this level.
	 */
	public String getSearchName(ClientFile curDirectory) 
	{
		FilePath curDirPath = FilePath.getFilePath(curDirectory);
		
		return getPathToStartFrom().getComponent(curDirPath.getNumComponents());
	}
	
	/**
	 * Measures depth on the tree the start path belongs to, chosen by isPrimary.
	 */
	public String getSearchName(ClientFile curPrimaryDirectory, ClientFile curSecondaryDirectory) 
	{
		FilePath curDirPath;
		if (isPrimary)
			curDirPath = FilePath.getFilePath(curPrimaryDirectory);
		else
			curDirPath = FilePath.getFilePath(curSecondaryDirectory);
		
		
		return getPathToStartFrom().getComponent(curDirPath.getNumComponents());
	}

	public SynchronizationScannerDirProcessingStack getProcessingStack() 
	{
		return processingStack;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		SynchronizationScannerRestartInfo returnObject = (SynchronizationScannerRestartInfo)super.clone();
		returnObject.processingStack = (SynchronizationScannerDirProcessingStack)processingStack.clone();
		return returnObject;
	}
}
