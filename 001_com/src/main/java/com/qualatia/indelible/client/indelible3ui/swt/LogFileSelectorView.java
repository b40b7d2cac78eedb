/*
 * Runs a modal dialog for picking a log file. A combo selects one of four log types, a
 * single-selection table lists the files of that type with their start and end times, and Close
 * and Open buttons finish the dialog. Widget events go to a LogFileSelectorController built last
 * in the constructor. The public methods read the selected type and row, fill the table, enable
 * Open and close the dialog. Double-clicking a row or pressing Enter on it acts the same as
 * pressing Open.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.indelible.client.indelible3ui.LogFileSelectorController;
import com.qualatia.indelible.client.indelible3ui.LogFileSelectorModel;
import com.qualatia.indelible.client.indelible3ui.LogFileSelectorViewIF;

import java.text.DateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class LogFileSelectorView implements LogFileSelectorViewIF
{
	private LogFileSelectorController controller;
	private Shell shell;
	private Combo typeCombo;
	private Table fileTable;
	private Button openButton;

	public LogFileSelectorView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(__("Log Files"));
		shell.setLayout(new GridLayout(1, false));
		typeCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The order of these four entries must match LogFileType's declaration order, because
		// setLogTypeSelected and getLogTypeSelected map between the two by ordinal.
		typeCombo.setItems(new String[]{__("Summary backup logs"), __("Verbose backup logs"), __("Service logs"), __("User interface logs")});
		typeCombo.select(0);
		typeCombo.addListener(SWT.Selection, e -> controller.typeSelected());
		fileTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 260;
		fileTable.setLayoutData(tableData);
		fileTable.setHeaderVisible(true);
		String[] titles = {__("Name"), __("Start"), __("End")};
		int[] widths = {220, 150, 150};
		for (int i = 0; i < titles.length; i++)
		{
			TableColumn column = new TableColumn(fileTable, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		fileTable.addListener(SWT.Selection, e -> controller.fileSelected());
		// DefaultSelection (a double-click or Enter on a row) goes to the same controller call as
		// the Open button.
		fileTable.addListener(SWT.DefaultSelection, e -> controller.openButtonPressed());
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttons.setLayout(new GridLayout(2, true));
		Button closeButton = new Button(buttons, SWT.PUSH);
		closeButton.setText(__("Close"));
		closeButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		openButton = new Button(buttons, SWT.PUSH);
		openButton.setText(__("Open"));
		openButton.addListener(SWT.Selection, e -> controller.openButtonPressed());
		// Pressing Enter anywhere in the dialog triggers Open.
		shell.setDefaultButton(openButton);
		controller = new LogFileSelectorController(this);
	}

	public void open()
	{
		// The controller is told before pack, so anything it puts into the widgets in response
		// counts toward the packed size.
		controller.displayed();
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
	}

	public void setLogTypeSelected(LogFileType logTypeSelected)
	{
		typeCombo.select(logTypeSelected.ordinal());
	}

	public LogFileType getLogTypeSelected()
	{
		// getSelectionIndex gives -1 when nothing is selected; max turns that into the first log
		// type.
		return LogFileType.values()[Math.max(0, typeCombo.getSelectionIndex())];
	}

	public void setLogFiles(LogFileInfo[] logFiles)
	{
		// The table is rebuilt from scratch so its rows follow logFiles in order; a row's index
		// then equals its index in the array, which is what getSelectedItemNum returns.
		fileTable.removeAll();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		for (LogFileInfo info:logFiles)
		{
			TableItem item = new TableItem(fileTable, SWT.NONE);
			// A missing start or end time shows as an empty cell. Times use the default locale's
			// short date and short time.
			item.setText(new String[]{info.getName(), info.getStart() == null ? "" : format.format(info.getStart()),
					info.getEnd() == null ? "" : format.format(info.getEnd())});
		}
	}

	public void setModel(LogFileSelectorModel model)
	{
		controller.setModel(model);
		// The controller gets the model first. The combo moves only when the model names a type;
		// otherwise it keeps its current choice.
		if (model != null && model.getLogTypeSelected() != null)
			setLogTypeSelected(model.getLogTypeSelected());
	}

	public void enableOpenButton(boolean enable)
	{
		openButton.setEnabled(enable);
	}

	public void dismiss()
	{
		// Checking for disposal first means dismiss can safely be called more than once.
		if (!shell.isDisposed())
			shell.dispose();
	}

	public int getSelectedItemNum()
	{
		// Returns -1 when no row is selected.
		return fileTable.getSelectionIndex();
	}
}
