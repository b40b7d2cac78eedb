package com.qualatia.util.macos.macosx.unixerrors;

import java.io.IOException;

/**
 * A system call failed with a Unix error number (errno), such as 2 (ENOENT) or 13 (EACCES).
 */
public class OSXUnixErrorException extends IOException
{
	private static final long serialVersionUID = 2868230467337465810L;
	private final int errorNum;

	public OSXUnixErrorException(int errorNum)
	{
		this(errorNum, "Unix error "+errorNum);
	}

	public OSXUnixErrorException(int errorNum, String message)
	{
		super(message);
		this.errorNum = errorNum;
	}

	public int getErrorNum()
	{
		return errorNum;
	}
}
