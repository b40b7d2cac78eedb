/*
 * Builds an info-level log message saying a symbolic link was backed up. It records the link's
 * path, its target as read from the Mac OS X metadata, and the destination path, and the getters
 * return each one by position.
 */
package com.qualatia.indelible.client.macos.macosx.logmessages;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;

import java.io.Serializable;

public class SymLinkBackedUp extends InfoLogMessage
{
	private static final long serialVersionUID = 7189135775233084511L;

	public SymLinkBackedUp(ClientFile sourceFile, MacOSXFileMetaData sourceMD,	ClientFile destFile)
	{
		// The array order fixes the getters: index 0 is the source, 1 is the link target and 2 is
		// the destination, matching {0}, {1} and {2} in the pattern.
		super("{0} (symlink to {1}) backed up to {2}", new Serializable[]{sourceFile.getAbsolutePath(), sourceMD.getSymlinkTarget(), destFile.getAbsolutePath()});
	}
	
	public SymLinkBackedUp(FilePath sourceFile, MacOSXFileMetaData sourceMD,	ClientFile destFile)
	{
		super("{0} (symlink to {1}) backed up to {2}", new Serializable[]{sourceFile.toString(), sourceMD.getSymlinkTarget(), destFile.getAbsolutePath()});
	}

	public String getSourcePath()
	{
		return (String)args[0];
	}
	
	public String getTargetPath()
	{
		return (String)args[1];
	}
	
	public String getDestPath()
	{
		return (String)args[2];
	}
}
