/*
 * Builds a tree log holding one finished message, shows one finished run in a HistoryView, then
 * points the model at that log and checks the views. The views change only as the SWT event loop
 * runs, so each check waits with OperationSetViewsTest.spinUntil. The display and factory are
 * shared with the other test classes in this package, so whichever class set them up first
 * supplies them.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.indelible3ui.HistoryModel;
import com.qualatia.indelible.client.logging.IndelibleTreeLogAppender;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A finished run is listed in the history view and its tree log opens in the log viewer below.
 * Uses the environment MainWindowTest sets up.
 */
public class HistoryViewTest
{
	/**
	 * Display and factory reused from whichever test class built them first; none of them is
	 * disposed here.
	 */
	static SWTMVCFactory factory;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Any test environment already built here will do; otherwise MainWindowTest's is made.
		factory = OperationSetViewsTest.factory != null ? OperationSetViewsTest.factory : MainWindowTest.factory;
		// Neither OperationSetViewsTest nor MainWindowTest has run yet in this JVM, so the main
		// window environment is built now.
		if (factory == null)
		{
			MainWindowTest.openMainWindow();
			factory = MainWindowTest.factory;
		}
	}

	/**
	 * Walks the widget tree depth first, in child order, and appends every Table it meets; the
	 * test relies on that order to tell the status table (first) from the message table (second).
	 */
	static void tables(Control control, ArrayList<Table> found)
	{
		if (control instanceof Table)
			found.add((Table)control);
		if (control instanceof Composite)
			for (Control child:((Composite)control).getChildren())
				tables(child, found);
	}

	@Test
	public void historyListsRunAndOpensItsLog() throws Exception
	{
		// The log directory sits inside a fresh temp directory, so each run starts with an empty
		// tree log.
		File treeDir = new File(Files.createTempDirectory("historyviewtest").toFile(), "tree");
		ClientFile logDir = SystemInfo.getSystemInfo().getClientFileForFile(treeDir);
		IndelibleTreeLogAppender appender = new IndelibleTreeLogAppender(new IndelibleTreeLogFile(logDir, 100, 1), 0);
		appender.setWorkingFile(FilePath.getFilePath("/Documents/report.txt"), FileBackupStatus.kBackupNewFile, false);
		// A single INFO event is logged against report.txt, which the working file set just above
		// names, so the message table should end up with exactly one row.
		appender.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger(getClass()), Level.INFO, "Backup finished", null));
		// The appender is closed before the view reads the same directory.
		appender.close();

		Shell shell = new Shell(factory.getDisplay());
		HistoryView view = new HistoryView(shell);
		HistoryModel model = new HistoryModel();
		view.setModel(model);
		// The plan name "Documents" is what the status table's first column should show, and the
		// tree directory is the log path the status carries.
		ExecutionPlanStatus status = new ExecutionPlanStatus(null, null, "Documents", null, null, FilePath.getFilePath(treeDir.getPath()), new Date(), false);
		// The run is marked finished.
		status.setPlanFinished(new Date());
		model.setStatuses(new ExecutionPlanStatus[]{status});
		ArrayList<Table> tables = new ArrayList<Table>();
		tables(shell, tables);
		// Index 0 and 1 follow the depth-first order that tables collects in.
		Table statusTable = tables.get(0), messageTable = tables.get(1);
		// Model changes reach the table only through the event loop, so the row count is polled.
		OperationSetViewsTest.spinUntil(() -> statusTable.getItemCount() == 1);
		assertEquals("Documents", statusTable.getItem(0).getText(0));

		model.setDisplayLogFile(new IndelibleTreeLogFile(logDir));
		OperationSetViewsTest.spinUntil(() -> messageTable.getItemCount() == 1);
		// Column 2 of a message row holds the logged text.
		assertEquals("Backup finished", messageTable.getItem(0).getText(2));
		// The By Item tree lists the run's items under the root
		Tree itemTree = (Tree)messageTable.getParent().getChildren()[0];
		assertEquals("Documents", itemTree.getItem(0).getItem(0).getText());
		// Disposing the shell drops these views from the shared display before later tests run.
		shell.dispose();
	}
}
