/*
 * Serves reads of one open file in the restore file system by streaming the data fork of the
 * FilePackage given through setFile. The handle holds one input stream and the byte position it
 * has reached. Each read either continues that stream, skips it forward, or reopens it from zero,
 * then fills a buffer. release closes the stream. read and release share the stream under the
 * handle's monitor.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.InodeIOException;
import com.qualatia.luwak.util.FUSEFileHandle;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePackage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Open file of the restore file system: reads the data fork of a backed-up file, from the file
 * package its restore descriptor gives (getFilePackage). Reads usually come in order, so the stream is kept between them and reopened only
 * for a read before its position.
 */
public class RestoreFSFileHandle extends FUSEFileHandle
{
	private FilePackage file;
	private InputStream dataStream;
	private long streamPosition;

	public RestoreFSFileHandle(long handleNum)
	{
		super(handleNum);
	}

	public void setFile(FilePackage file)
	{
		this.file = file;
	}

	@Override
	public synchronized byte[] read(FUSEReqInfo reqInfo, long offset, int size) throws InodeException
	{
		// A handle whose file was never set cannot serve data, so the read fails with a
		// bad-file-descriptor error.
		if (file == null)
			throw new InodeException(OSErrorCodes.EBADF);
		try
		{
			if (dataStream == null || offset < streamPosition)
			{
				closeStream();
				dataStream = file.getForkInputStream(ClientFile.kDataForkName);
				streamPosition = 0;
			}
			// skip may move less than asked, so it repeats until the target is reached; a skip of
			// zero or less is taken as end of data and yields an empty read.
			while (streamPosition < offset)
			{
				long skipped = dataStream.skip(offset - streamPosition);
				if (skipped <= 0)
					return new byte[0];
				streamPosition += skipped;
			}
			byte[] buffer = new byte[size];
			int filled = 0;
			int bytesRead;
			// Reads repeat because one read may return fewer bytes than asked; the loop stops at
			// size or at end of stream.
			while (filled < size && (bytesRead = dataStream.read(buffer, filled, size - filled)) > 0)
				filled += bytesRead;
			streamPosition += filled;
			if (filled == size)
				return buffer;
			// A short final read is trimmed; for example, with size 4096 and 1000 bytes left, a
			// 1000-byte array is returned.
			byte[] returnBytes = new byte[filled];
			System.arraycopy(buffer, 0, returnBytes, 0, filled);
			return returnBytes;
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			// Any failure, including one from opening the fork, is logged and reported to FUSE as
			// a plain I/O error.
			throw new InodeIOException();
		}
	}

	@Override
	public synchronized void release() throws InodeException
	{
		closeStream();
	}

	private void closeStream()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			// Clearing the field makes the next read reopen the fork from the start.
			dataStream = null;
		}
	}
}
