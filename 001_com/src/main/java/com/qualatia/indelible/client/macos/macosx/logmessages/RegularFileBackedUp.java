/*
 * Builds an info-level log message saying one file was backed up. The source and destination paths
 * are kept as two string arguments, and the getters read them back by position.
 */
package com.qualatia.indelible.client.macos.macosx.logmessages;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.Serializable;

public class RegularFileBackedUp extends InfoLogMessage
{
	private static final long serialVersionUID = 7189135775233084511L;

	public RegularFileBackedUp(ClientFile sourceFile, ClientFile destFile)
	{
		super("{0}  backed up to {1}", new Serializable[]{sourceFile.getAbsolutePath(), destFile.getAbsolutePath()});
	}
	
	public RegularFileBackedUp(FilePath sourcePath, ClientFile destFile)
	{
		super("{0}  backed up to {1}", new Serializable[]{sourcePath.toString(), destFile.getAbsolutePath()});
	}

	/**
	 * Index 0 matches {0} in the pattern, and both constructors store a String there, so the cast
	 * holds.
	 */
	public String getSourcePath()
	{
		return (String)args[0];
	}
	
	public String getDestPath()
	{
		return (String)args[1];
	}
}
