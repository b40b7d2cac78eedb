/*
 * Persistent FIFO of Long ids stored as consecutive 8-byte entries in a random-access file. Its
 * read and write offsets count entries, not bytes. open must be called before adding, popping,
 * peeking or indexing, each of which throws IOException otherwise. Construction only records the
 * path and the temporary flag; the file handle is transient and is created by open.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.util.FilePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;

public class FileQueue extends SimpleIndelibleObject implements Queue
{
	private static final long serialVersionUID = -8014947524622909597L;
	private FilePath	queueFilePath;
	private boolean temporary;
	private transient boolean open;
	protected transient RandomAccessFile queueRAFile;
	/**
	 * Entry n lives at byte n * 8, so offsets become file positions by multiplying by this size.
	 */
	private static final long kQueueEntrySize = 8;	// One long
	protected long queueReadOffset;
	protected long queueWriteOffset;

	public FileQueue(FilePath queueFilePath, boolean temporary) throws IOException
	{
		this.queueFilePath = queueFilePath;
		this.temporary = temporary;
	}

	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}


	public void open() throws FileNotFoundException, IOException
	{
		// Reading restarts at entry 0 on every open, while writing resumes after the last whole
		// entry; for example, a 24-byte file gives 24/8 = 3, so the next id goes to byte 24.
		queueRAFile = new RandomAccessFile(new File(queueFilePath.getPath()), "rw");
		queueReadOffset = 0;
		queueWriteOffset = (int) (queueRAFile.length()/kQueueEntrySize);
		open = true;
	}

	public synchronized void addItemToQueue(Long addObject) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		queueRAFile.seek(queueWriteOffset * kQueueEntrySize);
		queueRAFile.writeLong(addObject);
		queueWriteOffset++;
	}

	public synchronized long getQueueSize()
	{
		// Number of ids added but not yet popped.
		return queueWriteOffset - queueReadOffset;
	}
	
	public long getTotalItemsInQueue()
	{
		// Counts every id written, including ones already popped.
		return queueWriteOffset;
	}
	
	public synchronized Long popQueue() throws IOException
	{
		if (!open)
			throw new IOException("Not open");
        Long popID = itemAtIndex(queueReadOffset);
		queueReadOffset++;
		return popID;
	}

	public synchronized Long itemAtIndex(long itemToRead) throws IOException
	{
		if (!open)
			throw new IOException("Not open");

		queueRAFile.seek(itemToRead * kQueueEntrySize);
		long popID = queueRAFile.readLong();
		
		return new Long(popID);
	}
	
	public boolean supportsRandomAccess()
	{
		return true;
	}

	public boolean isTemporary()
	{
		return temporary;
	}

	public FilePath getQueueFilePath()
	{
		return queueFilePath;
	}


	public synchronized Long peekQueue(long itemsToSkip) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		
		// Returns null rather than reading when the entry is not yet written; with read offset 2
		// and write offset 5, skipping 2 reads entry 4 and skipping 3 returns null.
		if (queueReadOffset + itemsToSkip < queueWriteOffset)
		{
			return itemAtIndex(queueReadOffset + itemsToSkip);
		}
		return null;
	}


	public boolean isOpen() 
	{
		return open;
	}

	public void close() throws IOException {
		// A second close does nothing, since the file is only closed while open is set.
		if (open)
		{
			open = false;
			queueRAFile.close();
		}
		
	}


	public long getQueueReadOffset() {
		return queueReadOffset;
	}
}
