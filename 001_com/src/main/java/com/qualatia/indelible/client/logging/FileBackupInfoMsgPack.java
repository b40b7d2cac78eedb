/*
 * Converts a FileBackupInfo to and from a MessagePack object of public fields. Its flattening of
 * the range lists is also shared by the XML handlers. packRanges walks every level and phase,
 * first for the logging lists and then for the descendant lists. createInfo reverses this by
 * decoding each key.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.msgpack.MsgPackSerializer;

import java.util.ArrayList;

import org.msgpack.annotation.Message;

/**
 * MessagePack form of a FileBackupInfo. The stored range lists are flattened into ranges: for each
 * non-empty list its key (descendant flag, level, phase), its number of ranges and then start and
 * finish of each range. The XML handlers use the same flattened form as text.
 */
@Message
public class FileBackupInfoMsgPack implements MsgPackSerializer<FileBackupInfo>
{
	/**
	 * Each key stores level * 16 + phase in its low 16 bits, and adds 0x10000 for a descendant
	 * list. For example, descendant ranges at level 2, phase 3 give 65536 + 32 + 3 = 65571.
	 */
	static final int kNumLevels = 6;
	static final int kNumPhases = 16;
	static final int kDescendantFlag = 0x10000;

	/**
	 * -1 stands for no operation, and createInfo then builds the info with a null status.
	 */
	public int operation = -1;
	public long descendantErrors, descendantWarnings;
	public long [] ranges;

	/**
	 * The no-argument constructor lets MessagePack create the object before it fills the public
	 * fields.
	 */
	public FileBackupInfoMsgPack()
	{
	}

	public FileBackupInfoMsgPack(FileBackupInfo info)
	{
		if (info.getOperation() != null)
			operation = info.getOperation().getOperationNum();
		descendantErrors = info.getDescendantErrors();
		descendantWarnings = info.getDescendantWarnings();
		ranges = packRanges(info);
	}

	@Override
	public FileBackupInfo getObject()
	{
		return createInfo(operation, descendantErrors, descendantWarnings, ranges);
	}

	static long [] packRanges(FileBackupInfo info)
	{
		ArrayList<Long> packed = new ArrayList<Long>();
		// Empty lists write nothing at all, not even a key.
		for (int descendant = 0; descendant < 2; descendant++)
		{
			for (int level = 0; level < kNumLevels; level++)
			{
				for (int phase = 0; phase < kNumPhases; phase++)
				{
					ArrayList<LoggingRange> curRanges = descendant == 0 ? info.getLoggingRanges(phase, level) : info.getDescendantRanges(phase, level);
					curRanges.remove(null);
					if (curRanges.size() == 0)
						continue;
					packed.add((long)(descendant * kDescendantFlag + level * kNumPhases + phase));
					packed.add((long)curRanges.size());
					for (LoggingRange curRange : curRanges)
					{
						packed.add(curRange.getStart());
						packed.add(curRange.getFinish());
					}
				}
			}
		}
		long [] returnRanges = new long[packed.size()];
		for (int curNum = 0; curNum < returnRanges.length; curNum++)
			returnRanges[curNum] = packed.get(curNum);
		return returnRanges;
	}

	static FileBackupInfo createInfo(int operation, long descendantErrors, long descendantWarnings, long [] ranges)
	{
		FileBackupInfo info = new FileBackupInfo(operation >= 0 ? FileBackupStatus.getStatusForNum(operation) : null);
		info.increaseDescendantErrors(descendantErrors);
		info.increaseDescendantWarnings(descendantWarnings);
		int offset = 0;
		// A further list is read only while a key and a count remain, and a null array gives an
		// info with no ranges.
		while (ranges != null && offset + 1 < ranges.length)
		{
			int key = (int)ranges[offset++];
			int numRanges = (int)ranges[offset++];
			ArrayList<LoggingRange> curRanges = new ArrayList<LoggingRange>(numRanges);
			for (int curRangeNum = 0; curRangeNum < numRanges; curRangeNum++, offset += 2)
				curRanges.add(new LoggingRange(ranges[offset], ranges[offset + 1]));
			int level = (key & 0xffff) / kNumPhases, phase = (key & 0xffff) % kNumPhases;
			if ((key & kDescendantFlag) != 0)
				info.setDescendantRanges(curRanges, phase, level);
			else
				info.setLoggingRanges(curRanges, phase, level);
		}
		return info;
	}
}
