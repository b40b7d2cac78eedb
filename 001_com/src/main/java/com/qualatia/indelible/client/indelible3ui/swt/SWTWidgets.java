/*
 * Static builders for the SWT controls that the schedule views create in the same way: a resizable
 * modal dialog shell with a one-column grid, a bordered scrolling list, a right-aligned row for
 * two buttons, push and check buttons, and a directory chooser. Each builder hooks its widget's
 * Selection event to a Runnable, so callers pass behaviour without writing SWT listeners. The
 * directory chooser turns the chosen path into a ClientFile and gives null on cancel or on
 * failure.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Widgets the views build alike.
 */
final class SWTWidgets
{
	/**
	 * Used only by chooseDirectory, to log a path that could not be turned into a ClientFile.
	 */
	private static final Logger logger = Logger.getLogger(SWTWidgets.class);

	/**
	 * Holds only static builders, so no instances are made.
	 */
	private SWTWidgets()
	{
	}

	/**
	 * A resizable modal dialog laid out in one column.
	 */
	static Shell dialogShell(Shell parent, String title)
	{
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		return shell;
	}

	/**
	 * The caller's style bits are combined with border and vertical scroll, and the list fills and
	 * grabs space both ways, with the hints as its preferred size. selected runs on Selection
	 * only, so callers that want double-click must add their own DefaultSelection listener.
	 */
	static List list(Composite parent, int style, int widthHint, int heightHint, Runnable selected)
	{
		List list = new List(parent, style | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = widthHint;
		listData.heightHint = heightHint;
		list.setLayoutData(listData);
		list.addListener(SWT.Selection, e -> selected.run());
		return list;
	}

	/**
	 * A row of two equal buttons at the end of its parent, across horizontalSpan columns.
	 */
	static Composite buttonRow(Composite parent, int horizontalSpan)
	{
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		// END alignment plus grabbing horizontal space pushes the row to the right edge, and the
		// span lets it cross that many of the parent's columns.
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, horizontalSpan, 1));
		return buttons;
	}

	static Button button(Composite parent, String text, Runnable pressed)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> pressed.run());
		return button;
	}

	/**
	 * A check box across both columns of its parent.
	 */
	static Button check(Composite parent, String text, Runnable pressed)
	{
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		// A span of 2 assumes the parent's GridLayout has at least two columns.
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		button.addListener(SWT.Selection, e -> pressed.run());
		return button;
	}

	/**
	 * The folder or volume the user picks, or null.
	 */
	static ClientFile chooseDirectory(Shell parent, String title)
	{
		DirectoryDialog dialog = new DirectoryDialog(parent);
		dialog.setText(title);
		// open() blocks until the dialog closes and returns null when the user cancels.
		String path = dialog.open();
		if (path == null)
			return null;
		try
		{
			return SystemInfo.getSystemInfo().getClientFileForPath(path);
		} catch (IOException e)
		{
			// A failed lookup is logged and then treated like a cancel, so the caller sees null in
			// both cases.
			logger.error(new ErrorLogMessage("Caught exception"), e);
			return null;
		}
	}
}
