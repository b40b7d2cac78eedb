/*
 * Wraps an input stream and reports to a progress indicator each count of bytes that was actually
 * read or skipped, so a consumer can follow how far reading has got without changing how it reads.
 */
package com.qualatia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every number of bytes read (or skipped) on to an InputStreamProgressIndicator.
 */
public class ProgressIndicatingInputStream extends FilterInputStream
{
	private InputStreamProgressIndicator progress;

	public ProgressIndicatingInputStream(InputStream in, InputStreamProgressIndicator progress)
	{
		super(in);
		this.progress = progress;
	}

	@Override
	public int read() throws IOException
	{
		int readByte = in.read();
		if (readByte >= 0)
			progress.updateProgress(1);
		return readByte;
	}

	@Override
	public int read(byte [] buffer, int offset, int length) throws IOException
	{
		int bytesRead = in.read(buffer, offset, length);
		// A -1 end of stream or a zero-byte read adds nothing, so the reported total never exceeds
		// the bytes delivered.
		if (bytesRead > 0)
			progress.updateProgress(bytesRead);
		return bytesRead;
	}

	@Override
	public long skip(long numBytes) throws IOException
	{
		long skipped = in.skip(numBytes);
		if (skipped > 0)
			progress.updateProgress(skipped);
		return skipped;
	}

	@Override
	public boolean markSupported()
	{
		// Mark is refused because a reset would replay bytes that were already counted.
		return false;
	}
}
