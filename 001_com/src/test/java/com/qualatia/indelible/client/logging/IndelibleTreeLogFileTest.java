/*
 * Logs events per phase and per working file into an IndelibleTreeLogFile through
 * IndelibleTreeLogAppender, then reopens the log directory. It reads events back in three ways:
 * the complete range, per file item, and per file and phase with a level filter. A second test
 * writes to phases 0 and 2 only, and checks that indexing over the whole log skips the empty
 * phase.
 */
package com.qualatia.indelible.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class IndelibleTreeLogFileTest
{
	/**
	 * Drains the iterator and collects rendered messages, skipping any null events it yields.
	 */
	private static ArrayList<String> readMessages(LoggingRangeIterator range)
	{
		ArrayList<String> messages = new ArrayList<String>();
		while (range.hasNext())
		{
			LoggingEvent curEvent = range.next();
			if (curEvent != null)
				messages.add(curEvent.getRenderedMessage());
		}
		return messages;
	}

	/**
	 * Each call makes a fresh temporary directory. The test.indlog child is only named here and is
	 * left for IndelibleTreeLogFile to use.
	 */
	private static ClientFile newLogDir() throws IOException
	{
		// The per-file ranges are packed with msgpack, whose code generation needs java.lang opened
		// on Java 17; without it the reflection template builder is used.
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");
		File tempDir = Files.createTempDirectory("treelog").toFile();
		return SystemInfo.getSystemInfo().getClientFileForFile(tempDir).getChild("test.indlog");
	}

	@Test
	public void logWrittenByPhaseLoggerIsReadBackPerFile() throws Exception
	{
		ClientFile logDir = newLogDir();
		IndelibleTreeLogFile treeLog = new IndelibleTreeLogFile(logDir, 10000, 2);
		IndelibleLogger logger = (IndelibleLogger)Logger.getLogger("test.treelog.phase0", new IndelibleLoggerFactory());
		logger.setAdditivity(false);
		logger.setLevel(Level.DEBUG);
		// Every event this appender takes is recorded under phase 0.
		IndelibleTreeLogAppender appender = new IndelibleTreeLogAppender(treeLog, 0);
		logger.addAppender(appender);

		// Messages logged after setWorkingFile are filed under that path until the next call.
		logger.setWorkingFile(FilePath.getFilePath("/src/dir/first"), FileBackupStatus.kBackupNewFile, false);
		logger.warn("first copied");
		logger.status("first status");
		logger.setWorkingFile(FilePath.getFilePath("/src/dir/second"), FileBackupStatus.kBackupChangedFile, false);
		logger.error("second failed");
		logger.removeAppender(appender);
		appender.close();

		IndelibleTreeLogFile readLog = new IndelibleTreeLogFile(logDir);
		// Two messages for the first file and one for the second.
		assertEquals(3, readLog.getTotalEntries());
		ArrayList<String> all = readMessages(readLog.getCompleteLoggingRange());
		assertEquals(3, all.size());
		assertTrue(all.contains("first copied") && all.contains("first status") && all.contains("second failed"));
		TreeLogFileItem second = readLog.getLogFileItemForPath(FilePath.getFilePath("/src/dir/second"));
		// Only the message logged while second was the working file is listed for it.
		assertEquals("[second failed]", readMessages(readLog.getLoggingRangesForItem(second, Level.ALL)).toString());
		// The same message passes an ERROR filter in phase 0.
		assertEquals("[second failed]", readMessages(readLog.getLoggingRangesForFileAndPhase(second, 0, Level.ERROR)).toString());
		// Nothing was logged in phase 1.
		assertEquals(0, readLog.getLoggingRangesForFileAndPhase(second, 1, Level.ALL).getNumMessages());
	}

	@Test
	public void messageAfterAnEmptyPhaseIsReadAtItsIndex() throws Exception
	{
		ClientFile logDir = newLogDir();
		IndelibleTreeLogFile treeLog = new IndelibleTreeLogFile(logDir, 10000, 3);
		// Two appenders on one tree log, writing phases 0 and 2 and nothing to phase 1.
		IndelibleTreeLogAppender first = new IndelibleTreeLogAppender(treeLog, 0), last = new IndelibleTreeLogAppender(treeLog, 2);
		// Events are appended directly, without a logger or working file.
		first.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger(getClass()), Level.INFO, "Scanning finished", null));
		last.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger(getClass()), Level.INFO, "Completed backup", null));
		first.close();
		last.close();

		// Phase 1 is empty: the viewer's row 1 is phase 2's first message
		LoggingRangeIterator range = new IndelibleTreeLogFile(logDir).getCompleteLoggingRange();
		// Index 1 counts across the whole log: index 0 is phase 0's message, and phase 1 adds
		// none.
		assertEquals("Completed backup", range.getEventAtIndex(1).getRenderedMessage());
	}
}
