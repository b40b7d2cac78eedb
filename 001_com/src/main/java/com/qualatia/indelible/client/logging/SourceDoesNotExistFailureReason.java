package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FileLike;

import java.text.MessageFormat;

/**
 * Failure reason that names the source root that was not found.
 */
public class SourceDoesNotExistFailureReason extends OperationFailureReason
{
	private static final long serialVersionUID = 2097367517611085550L;
	
	FileLike sourceRoot;
	
	public SourceDoesNotExistFailureReason(FileLike sourceRoot)
	{
		this.sourceRoot = sourceRoot;
	}

	@Override
	public String getReason() 
	{
		// sourceRoot must be non-null here. Its absolute path fills {0} in the translated text.
		return MessageFormat.format(Internationalization.__("Source root {0} does not exist"), new Object[]{sourceRoot.getAbsolutePath()});
	}
}
