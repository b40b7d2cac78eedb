/*
 * Registers a listener for a temp directory with LinuxFSEventsProcessor and creates a file inside
 * a subdirectory made before start. The listener must receive, within ten seconds, a kCreated
 * event for that file's path. The processor is stopped in finally even when the wait fails.
 */
package com.qualatia.util.fsevents;

import static org.junit.Assert.assertEquals;

import com.qualatia.util.FilePath;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LinuxFSEventsProcessorTest
{
	@Test
	public void reportsChangedFile() throws Exception
	{
		File watchDir = Files.createTempDirectory("fsevents").toFile();
		File subDir = new File(watchDir, "sub");
		subDir.mkdir();
		// Thread-safe queue, so the processor's thread can hand events to the test thread.
		final LinkedBlockingQueue<FSEvent> events = new LinkedBlockingQueue<FSEvent>();
		LinuxFSEventsProcessor processor = new LinuxFSEventsProcessor();
		processor.addFSEventListener(null, FilePath.getFilePath(watchDir), null, null, null, new FSEventListener()
		{
			public void handleFSEvent(FSEvent fsEvent)
			{
				events.add(fsEvent);
			}
		});
		processor.start();
		try
		{
			File changedFile = new File(subDir, "changed.txt");
			// Written after start, so the creation happens while the watch is running.
			Files.write(changedFile.toPath(), "changed".getBytes());
			FSEvent event = events.poll(10, TimeUnit.SECONDS);
			assertEquals(FilePath.getFilePath(changedFile), event.getPath());
			assertEquals(LinuxFSEvent.kCreated, ((LinuxFSEvent)event).getEventType());
		}
		finally
		{
			processor.stop();
		}
	}
}
