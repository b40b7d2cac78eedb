/*
 * Writes eight events through a log4j logger and IndelibleLogAppender into an IndelibleLogFile,
 * then opens the same directory as a new IndelibleLogFile. It checks that the count, the order,
 * the messages and the custom STATUS level come back. An index past the end should read as null.
 */
package com.qualatia.indelible.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.iGeekLevel;
import com.qualatia.util.logging.iGeekLogger;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class IndelibleLogFileTest
{
	@Test
	public void eventsAppendedByLoggerAreReadBackAfterReopening() throws Exception
	{
		File logDir = new File(Files.createTempDirectory("indlog").toFile(), "phase0");
		IndelibleLogFile logFile = new IndelibleLogFile(logDir, 3, false);
		// If a logger with this name already exists, log4j returns it and the factory is not used.
		iGeekLogger logger = (iGeekLogger)Logger.getLogger("test.indeliblelogfile", name -> new iGeekLogger(name));
		// With additivity off, events reach only this appender and not the root logger's
		// appenders.
		logger.setAdditivity(false);
		logger.setLevel(Level.DEBUG);
		IndelibleLogAppender appender = new IndelibleLogAppender(logFile);
		logger.addAppender(appender);
		// Seven warnings take indices 0 to 6, and the status event takes 7, so eight entries in
		// all.
		for (int messageNum = 0; messageNum < 7; messageNum++)
			logger.warn("message " + messageNum);
		logger.status("scanning");
		// The file can be read by index while it is still being written.
		assertEquals("message 4", logFile.getEvent(4).getRenderedMessage());
		logger.removeAppender(appender);
		// The appender is detached and closed before the directory is opened again for reading.
		appender.close();

		IndelibleLogFile readFile = new IndelibleLogFile(SystemInfo.getSystemInfo().getClientFileForFile(logDir));
		assertEquals(8, readFile.getTotalEntries());
		assertEquals("message 0", readFile.getEvent(0).getRenderedMessage());
		assertEquals("message 6", readFile.getEvent(6).getRenderedMessage());
		LoggingEvent statusEvent = readFile.getEvent(7);
		assertEquals(iGeekLevel.STATUS, statusEvent.getLevel());
		assertEquals("scanning", statusEvent.getRenderedMessage());
		// Index 8 is one past the last entry.
		assertNull(readFile.getEvent(8));
		readFile.close();
	}
}
