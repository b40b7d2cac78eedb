package com.qualatia.indelible.client.logging;

import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An append-only list of LoggingEvents kept in a directory, read back by entry number. Each event
 * is serialized and compressed on its own into a data file ("entries.N", entriesPerFile events per
 * file). The "index" file starts with entriesPerFile and then holds, for every entry, the offset
 * (long) and length (int) of its bytes in its data file; the entry count is taken from its length,
 * so an entry whose index record was never written does not exist.
 */
public class IndelibleLogFile
{
	public static final String kIndexFileName = "index";
	public static final String kDataFilePrefix = "entries.";
	private static final int kIndexHeaderSize = 4;
	private static final int kIndexRecordSize = 12;

	private File logDir;
	private int entriesPerFile;
	private boolean temporary, readOnly;
	private int totalEntries;
	private RandomAccessFile indexFile;
	private RandomAccessFile writeFile, readFile;
	private int writeFileNum = -1, readFileNum = -1;

	/**
	 * Creates a new, empty log in logDir (created if needed). A temporary log is deleted by close.
	 */
	public IndelibleLogFile(File logDir, int entriesPerFile, boolean temporary) throws IOException
	{
		if (entriesPerFile < 1)
			throw new IllegalArgumentException("entriesPerFile must be at least 1");
		if (!logDir.isDirectory() && !logDir.mkdirs())
			throw new IOException("Could not create log directory " + logDir.getAbsolutePath());
		this.logDir = logDir;
		this.entriesPerFile = entriesPerFile;
		this.temporary = temporary;
		indexFile = new RandomAccessFile(new File(logDir, kIndexFileName), "rw");
		indexFile.setLength(0);
		indexFile.writeInt(entriesPerFile);
		totalEntries = 0;
	}

	/**
	 * Opens an existing log for reading.
	 */
	public IndelibleLogFile(ClientFile logDir) throws IOException, LogFileCorruptedError
	{
		this.logDir = logDir;
		readOnly = true;
		File indexPath = new File(logDir, kIndexFileName);
		if (!indexPath.exists())
			throw new LogFileCorruptedError("No index in log " + logDir.getAbsolutePath());
		indexFile = new RandomAccessFile(indexPath, "r");
		if (indexFile.length() < kIndexHeaderSize)
			throw new LogFileCorruptedError("Index too short in log " + logDir.getAbsolutePath());
		entriesPerFile = indexFile.readInt();
		if (entriesPerFile < 1)
			throw new LogFileCorruptedError("Bad index header in log " + logDir.getAbsolutePath());
		totalEntries = (int)((indexFile.length() - kIndexHeaderSize) / kIndexRecordSize);
	}

	/**
	 * Appends the event and returns its entry number (0 for the first one).
	 */
	public synchronized long appendReturnEntryIndex(LoggingEvent appendEvent)
	{
		if (readOnly || indexFile == null)
			throw new IllegalStateException("Log " + logDir + " is not open for writing");
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			ObjectOutputStream objectStream = new ObjectOutputStream(new DeflaterOutputStream(bytes));
			objectStream.writeObject(appendEvent);
			objectStream.close();
			int fileNum = totalEntries / entriesPerFile;
			if (fileNum != writeFileNum)
			{
				if (writeFile != null)
					writeFile.close();
				// The log belongs to the daemon, also while the thread acts as a plan's user.
				SystemInfo.getSystemInfo().getSecurityManager().runAsSystemAdmin();
				try
				{
					writeFile = new RandomAccessFile(getDataFile(fileNum), "rw");
				}
				finally
				{
					SystemInfo.getSystemInfo().getSecurityManager().runAsUser();
				}
				writeFileNum = fileNum;
			}
			long offset = writeFile.length();
			writeFile.seek(offset);
			writeFile.write(bytes.toByteArray());
			indexFile.seek(kIndexHeaderSize + (long)totalEntries * kIndexRecordSize);
			indexFile.writeLong(offset);
			indexFile.writeInt(bytes.size());
			return totalEntries++;
		}
		catch (IOException e)
		{
			throw new LogFileCorruptedError("Could not write to log " + logDir + ": " + e);
		}
	}

	/**
	 * Returns the event with the given entry number, or null if there is no such entry.
	 */
	public synchronized LoggingEvent getEvent(long entryNum) throws IOException, LogFileCorruptedError
	{
		if (entryNum < 0 || entryNum >= totalEntries || indexFile == null)
			return null;
		indexFile.seek(kIndexHeaderSize + entryNum * kIndexRecordSize);
		long offset = indexFile.readLong();
		int length = indexFile.readInt();
		int fileNum = (int)(entryNum / entriesPerFile);
		RandomAccessFile dataFile = writeFile;
		if (fileNum != writeFileNum)
		{
			if (fileNum != readFileNum)
			{
				if (readFile != null)
					readFile.close();
				readFile = null;
				readFileNum = -1;
				readFile = new RandomAccessFile(getDataFile(fileNum), "r");
				readFileNum = fileNum;
			}
			dataFile = readFile;
		}
		byte [] eventBytes = readFromFile(dataFile, offset, length);
		try
		{
			ObjectInputStream objectStream = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(eventBytes)));
			return (LoggingEvent)objectStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new LogFileCorruptedError("Unknown class in entry " + entryNum + " of log " + logDir + ": " + e.getMessage());
		}
	}

	private byte [] readFromFile(RandomAccessFile file, long offset, int length) throws IOException
	{
		if (length < 0 || offset < 0 || offset + length > file.length())
			throw new LogFileCorruptedError("Bad index record in log " + logDir);
		byte [] returnBytes = new byte[length];
		file.seek(offset);
		file.readFully(returnBytes);
		return returnBytes;
	}

	public synchronized int getTotalEntries()
	{
		return totalEntries;
	}

	public File getLogDir()
	{
		return logDir;
	}

	private File getDataFile(int fileNum)
	{
		return new File(logDir, kDataFilePrefix + fileNum);
	}

	/**
	 * Closes the files; a temporary log is deleted. Entries can't be read after this.
	 */
	public synchronized void close()
	{
		for (RandomAccessFile curFile : new RandomAccessFile[] {indexFile, writeFile, readFile})
		{
			try
			{
				if (curFile != null)
					curFile.close();
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not close log {0}", logDir), e);
			}
		}
		indexFile = writeFile = readFile = null;
		writeFileNum = readFileNum = -1;
		if (temporary)
		{
			File [] files = logDir.listFiles();
			if (files != null)
			{
				for (File curFile : files)
					curFile.delete();
			}
			logDir.delete();
		}
	}
}
