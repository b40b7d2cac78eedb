package com.qualatia.util;

import java.io.Serializable;

/**
 * Where a scan that stopped (for instance because its queue was full) picks up again.
 */
public class ScannerRestartInfo implements Serializable, Cloneable
{
	private static final long serialVersionUID = -2207541659003417224L;
	private FilePath pathToStartFrom;

	public ScannerRestartInfo(FilePath pathToStartFrom)
	{
		this.pathToStartFrom = pathToStartFrom;
	}

	public ScannerRestartInfo(FileLike fileToStartFrom)
	{
		this(fileToStartFrom.getFilePath());
	}

	public FilePath getPathToStartFrom()
	{
		return pathToStartFrom;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public String toString()
	{
		return String.valueOf(pathToStartFrom);
	}
}
