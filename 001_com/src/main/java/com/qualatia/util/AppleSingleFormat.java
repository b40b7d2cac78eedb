/*
 * The constructor reads a whole container into a map of entry id to bytes, createEntry adds
 * entries from a data source, and writeTo lays them out again with freshly computed offsets. Entry
 * data is held in memory in full. The map keeps insertion order, which writeTo follows.
 */
package com.qualatia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataSource;

/**
 * An AppleSingle container (RFC 1740): a header followed by numbered entries (1 data fork,
 * 2 resource fork, 8 file dates, 9 Finder info, ...). All header fields are big-endian.
 */
public class AppleSingleFormat
{
	static final int kAppleSingleMagic = 0x00051600;
	static final int kVersion1 = 0x00010000;
	static final int kVersion2 = 0x00020000;
	static final int kHeaderLen = 26;
	static final int kEntryDescriptorLen = 12;

	private LinkedHashMap<Integer, byte []> entries = new LinkedHashMap<Integer, byte []>();

	public AppleSingleFormat()
	{
	}

	/**
	 * Reads a whole container from inStream.
	 */
	public AppleSingleFormat(InputStream inStream) throws IOException
	{
		ByteArrayOutputStream collect = new ByteArrayOutputStream();
		byte [] buf = new byte[8192];
		int bytesRead;
		// read returns -1 at the end of the stream, which ends the loop; the whole stream is
		// buffered before any parsing.
		while ((bytesRead = inStream.read(buf)) > 0)
			collect.write(buf, 0, bytesRead);
		byte [] container = collect.toByteArray();
		if (container.length < kHeaderLen)
			throw new IOException("AppleSingle data too short");
		int magic = BitTwiddle.javaByteArrayToInt(container, 0);
		int version = BitTwiddle.javaByteArrayToInt(container, 4);
		if (magic != kAppleSingleMagic || (version != kVersion1 && version != kVersion2))
			throw new IOException("Not AppleSingle data");
		// The count is 16 bits unsigned, so at most 65535 entries; the long product keeps the
		// table check from overflowing.
		int numEntries = BitTwiddle.javaByteArrayToShort(container, 24) & 0xFFFF;
		if (kHeaderLen + (long)numEntries * kEntryDescriptorLen > container.length)
			throw new IOException("AppleSingle entry table truncated");
		for (int curEntry = 0; curEntry < numEntries; curEntry++)
		{
			int descOffset = kHeaderLen + curEntry * kEntryDescriptorLen;
			int entryID = BitTwiddle.javaByteArrayToInt(container, descOffset);
			// Offsets and lengths are unsigned 32-bit values widened to long, so offset + length
			// cannot overflow; any entry reaching past the data is rejected before copying.
			long offset = BitTwiddle.javaByteArrayToInt(container, descOffset + 4) & 0xFFFFFFFFL;
			long length = BitTwiddle.javaByteArrayToInt(container, descOffset + 8) & 0xFFFFFFFFL;
			if (offset + length > container.length)
				throw new IOException("AppleSingle entry " + entryID + " runs past end of data");
			byte [] entryData = new byte[(int)length];
			System.arraycopy(container, (int)offset, entryData, 0, (int)length);
			// A repeated entry id replaces the earlier data but keeps the earlier position in the
			// order.
			entries.put(entryID, entryData);
		}
	}

	/**
	 * Adds (or replaces) entry entryID with the first length bytes of source.
	 */
	public void createEntry(int entryID, int length, DataSource source) throws IOException
	{
		byte [] entryData = new byte[length];
		InputStream sourceStream = source.getInputStream();
		try
		{
			// readFully needs exactly length bytes; a shorter source ends in EOFException and
			// leaves the entries unchanged.
			new DataInputStream(sourceStream).readFully(entryData);
		}
		finally
		{
			sourceStream.close();
		}
		entries.put(entryID, entryData);
	}

	public int [] getEntryIDs()
	{
		int [] returnIDs = new int[entries.size()];
		int curIndex = 0;
		for (Integer curID : entries.keySet())
			returnIDs[curIndex++] = curID;
		return returnIDs;
	}

	public long getEntryLength(int entryID) throws IOException
	{
		return getEntry(entryID).length;
	}

	public InputStream getEntryInputStream(int entryID) throws IOException
	{
		return new ByteArrayInputStream(getEntry(entryID));
	}

	/**
	 * Writes the container as version 2, entries in the order they were added.
	 */
	public void writeTo(OutputStream outStream) throws IOException
	{
		// Bytes 8 to 23 of the header stay zero. Example: entries of 100 and 32 bytes give a 26 +
		// 2 * 12 = 50-byte header, data offsets 50 and 150, and 182 bytes in all.
		byte [] header = new byte[kHeaderLen + entries.size() * kEntryDescriptorLen];
		BitTwiddle.intToJavaByteArray(kAppleSingleMagic, header, 0);
		BitTwiddle.intToJavaByteArray(kVersion2, header, 4);
		BitTwiddle.shortToJavaByteArray((short)entries.size(), header, 24);
		int descOffset = kHeaderLen;
		int dataOffset = header.length;
		for (Map.Entry<Integer, byte []> curEntry : entries.entrySet())
		{
			BitTwiddle.intToJavaByteArray(curEntry.getKey(), header, descOffset);
			BitTwiddle.intToJavaByteArray(dataOffset, header, descOffset + 4);
			BitTwiddle.intToJavaByteArray(curEntry.getValue().length, header, descOffset + 8);
			descOffset += kEntryDescriptorLen;
			dataOffset += curEntry.getValue().length;
		}
		outStream.write(header);
		for (byte [] curData : entries.values())
			outStream.write(curData);
	}

	/**
	 * A missing id is an IOException, so getEntryLength and getEntryInputStream fail the same way.
	 */
	private byte [] getEntry(int entryID) throws IOException
	{
		byte [] entryData = entries.get(entryID);
		if (entryData == null)
			throw new IOException("No AppleSingle entry " + entryID);
		return entryData;
	}
}
