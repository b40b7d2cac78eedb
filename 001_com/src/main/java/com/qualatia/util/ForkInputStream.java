package com.qualatia.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads one fork of a FileLike. read(byte[]) fills the whole buffer unless the fork ends first,
 * so two forks read side by side come in chunks that line up.
 */
public class ForkInputStream extends FilterInputStream
{
	public ForkInputStream(FileLike file, String forkName) throws IOException
	{
		super(file.getForkInputStream(forkName));
	}

	@Override
	public int read(byte [] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte [] buffer, int offset, int length) throws IOException
	{
		int totalRead = 0;
		while (totalRead < length)
		{
			int bytesRead = in.read(buffer, offset + totalRead, length - totalRead);
			if (bytesRead < 0)
				return totalRead > 0 ? totalRead : -1;
			totalRead += bytesRead;
		}
		return totalRead;
	}
}
