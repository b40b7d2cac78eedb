package com.qualatia.util.macos.macosx;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.User;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.IOException;

/**
 * Copies files with both forks. Metadata from another platform cannot be set on a Mac OS X file;
 * the copy then keeps the metadata it got on creation instead of failing.
 */
public class MacOSXFileCopy extends FileCopy
{
	public MacOSXFileCopy()
	{
	}

	@Override
	protected void setMetaData(User user, ClientFile dest, ClientFileMetaData metaData) throws IOException
	{
		if (dest instanceof MacOSXClientFile && !(metaData instanceof MacOSXFileMetaData))
		{
			logger.warn(new WarnLogMessage("Metadata {0} not set on {1}", metaData.getClass().getName(), dest.getAbsolutePath()));
			return;
		}
		super.setMetaData(user, dest, metaData);
	}
}
